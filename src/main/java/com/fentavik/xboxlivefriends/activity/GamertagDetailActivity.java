/*
 * Shows one friend's profile: a header with gamer picture, status, gamerscore, motto and
 * last-update time, above a list of played games drawn as rows of box-art cells. onCreate takes
 * the name from the intent, loads the Friend from FriendsDatasource and fills the header. On first
 * open the game list waits for two flags, one set when the palette from the gamer picture is ready
 * and one when any shared element enter transition ends, and whichever finishes second calls
 * loadGames. Scrolling the list moves the header scroll view at half speed. A refresh starts the
 * refresh service through AppUtils, and RefreshTask polls until it stops while a broadcast
 * receiver draws progress rows in an overlay. The favourite, notify and delete buttons edit the
 * Friend, save it and update the widget, and onPause finishes the screen unless waitingForResult
 * marks a pending child screen or refresh.
 */
package com.fentavik.xboxlivefriends.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.graphics.Palette;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.transition.Fade;
import android.transition.Transition;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.fentavik.xboxlivefriends.AppUtils;
import com.fentavik.xboxlivefriends.BitmapLoader;
import com.fentavik.xboxlivefriends.CustomRelativeLayout;
import com.fentavik.xboxlivefriends.CustomScrollView;
import com.fentavik.xboxlivefriends.ListBitmapLoader;
import com.fentavik.xboxlivefriends.R;
import com.fentavik.xboxlivefriends.database.Friend;
import com.fentavik.xboxlivefriends.database.FriendsDatasource;
import com.fentavik.xboxlivefriends.database.GamertagGame;
import com.fentavik.xboxlivefriends.database.GamertagGameList;
import com.fentavik.xboxlivefriends.notifications.NotificationHelper;
import com.fentavik.xboxlivefriends.progress.ProgressInfo;
import com.fentavik.xboxlivefriends.providers.FriendsWidgetProvider;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The Lollipop-only window, transition and status bar calls below sit behind SDK_INT checks, and
 * the NewApi lint warning is suppressed for the whole class.
 */
@SuppressLint("NewApi")
public class GamertagDetailActivity extends Activity 
	implements SwipeRefreshLayout.OnRefreshListener
{
	private FriendsDatasource database = null;
	private Friend gamertag = null;
	/**
	 * Set just before starting a child activity or a refresh, so the next onPause keeps the screen
	 * alive instead of finishing it; onPause clears it again, so each set protects exactly one
	 * pause.
	 */
	private boolean waitingForResult = false;
	private ListBitmapLoader imageLoader;
	/**
	 * Counts taps on the tutorial overlay: 0 moves it to the notify button, 1 moves it to the
	 * swipe area, and any later tap hides it.
	 */
	private int showcaseStep = 0;
	/**
	 * Read from FROM_WIDGET_EXTRA; when true the shared element wait is skipped and every window
	 * focus change reloads the games.
	 */
	private boolean openedFromWidget = false;
	private ShowcaseView showcaseView;
	/**
	 * Number of game cells per list row. It stays 4 until updateColumnCount measures the list, and
	 * loadGames also passes it as the page size to the database.
	 */
	private int columnCount = 4;
	/**
	 * Maps a list position to the last measured pixel height of that row. Heights are recorded as
	 * rows reach the top of the list, so offsets can be summed once rows scroll out of view.
	 */
	private Dictionary<Integer, Integer> rowHeights = new Hashtable<Integer, Integer>();
	private ImageView gamerPicView;
	private ListView gameList;
	private LinearLayout headerSection;
	private CustomScrollView scrollView;
	/**
	 * Dominant swatch colour darkened by a factor of 0.8; it stays 0 when the picture yields no
	 * swatch or no picture loads.
	 */
	private int headerColor = 0;
	/**
	 * This flag and paletteReady gate the first loadGames: each callback sets its own flag and
	 * loads only if the other one is already set.
	 */
	private boolean transitionDone = false;
	private boolean paletteReady = false;
	private BroadcastReceiver progressReceiver;
    private CustomRelativeLayout mainLayout;

	/**
	 * Progress overlay, inflated on the first progress broadcast and removed and cleared in
	 * onRefreshDone.
	 */
	private View progressView = null;
	private RefreshTask refreshTask;
	/**
	 * Lets only one onReceive body at a time touch progressView and its rows.
	 */
	private Object progressLock = new Object();
	
	private SwipeRefreshLayout swipeRefresh;
    /**
     * Header height in dp. onCreate replaces this default with half the screen width, clamped.
     */
    private float headerHeight = 205;
	
	/**
	 * Each list item is one GamertagGameList page holding the games for one row; getView turns it
	 * into columnCount weighted cells.
	 */
	private class GameAdapter extends ArrayAdapter<GamertagGameList>
	{	
		/**
		 * Decoded once per adapter, and loadGames creates a new adapter on every load.
		 */
		private Bitmap placeholderBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.blank_box_art);
		
		public GameAdapter(Context context, int resource, List<GamertagGameList> objects)
		{
			super(context, resource, objects);
			
			if (placeholderBitmap != null)
			{
				// Caps each side at 80dp as converted by dpToPx (xdpi / 160). At xdpi 320 the cap
				// is 160px, so a 200x200 image becomes 160x160 and a 100x100 one keeps its size.
				placeholderBitmap = Bitmap.createScaledBitmap(placeholderBitmap, 
						placeholderBitmap.getWidth() < dpToPx(80) ? placeholderBitmap.getWidth() : dpToPx(80), 
						placeholderBitmap.getHeight() < dpToPx(80) ? placeholderBitmap.getHeight() : dpToPx(80),
						false);	
			}
		}
		
		/**
		 * Reuses convertView and its existing cell children. A position more than one row above
		 * the first visible row returns the recycled view without binding it.
		 */
		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			GamertagGameList game = null; 
			
			// Get the inflater we'll need...
			LayoutInflater inflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// If clean
			if (convertView == null)
			{
				// Ensure a good row image view
				convertView = inflater.inflate(R.layout.gametag_game_row, parent, false);	
			}
			
			// Skip rows that are above the visible area
			if (position >= gameList.getFirstVisiblePosition() - 1)
			{
				// Get the game record
				game = getItem(position);
				
				// If game found
				if (game != null)
				{
					// Try and get a handle to the parent container..
					LinearLayout linearLayout = (LinearLayout)convertView.findViewById(R.id.gameRow);
					
					// Set the weight sum..
					linearLayout.setWeightSum(columnCount);
					
					// Each cell takes an equal share of the row
					LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);	
					
					// If first entry, always add our headername thingy...
					View gapView = convertView.findViewById(R.id.gapGameRow);
					
					// If first time
					if (position == 0)
					{
						// Show it
						gapView.setVisibility(View.VISIBLE);

						// The first row carries a spacer headerHeight dp tall, so the games start
						// below the header, which stays behind the list.
						gapView.getLayoutParams().height = AppUtils.dpToPx(getApplication(), (int)headerHeight);
						
						// mainLayout is handed the spacer of whichever view currently shows
						// position 0.
						mainLayout.setGapView(gapView);
					}
					else
					{
						// Hide it
						gapView.setVisibility(View.GONE);
					}
					
					// Set it up, so we only populate the displayed elements
					linearLayout.setWeightSum(columnCount);
					
					// Loop round our items
					String[] codeArray = new String[columnCount];
					ImageView[] imageArray = new ImageView[columnCount];
										
					// Cell i of the row is reused if it exists. A new cell is inflated only when
					// the row has fewer children, for example after the column count grows.
					for (int i = 0; i < columnCount; i++)
					{
						ImageView boxart = null;
						ImageView gamerscoreImage = null;
						TextView gamerscore = null;
						TextView achievements = null;
						TextView gameName = null;
						RelativeLayout background = null;
						
						// Update the existing item
						View view = (View) linearLayout.getChildAt(i);
						
						// Appended with weight 1, so against a weight sum of columnCount each cell
						// gets an equal share of the width.
						if (view == null)
						{
							view = (View) inflater.inflate(R.layout.game_simple_layout, parent, false);	
							
							// Add the new cell to the row
							linearLayout.addView(view, p1);
						}
							
						background = (RelativeLayout)view.findViewById(R.id.gameSimpleLayoutBackgroud);
						boxart = (ImageView)view.findViewById(R.id.boxart);
						gamerscoreImage = (ImageView)view.findViewById(R.id.gamerscoreImage);
						gamerscore = (TextView)view.findViewById(R.id.gamerscore);
						achievements = (TextView)view.findViewById(R.id.achievements);
						gameName = (TextView)view.findViewById(R.id.gameName);
						RelativeLayout gameLayout = (RelativeLayout)view.findViewById(R.id.gameSimpleLayout);
			
						// When the page holds fewer games than there are columns, as the last row
						// can, get(i) throws and the catch blanks the cell instead of binding it.
						try
						{
							// Get the game item
							GamertagGame titleID = (GamertagGame) game.getGames().get(i);	
							
							// Get the image code
							codeArray[i] = titleID.getBoxartImageUrl();
							
							// Cache the instance of image view we're about to provide
							imageArray[i] = boxart;
							
							// Attempt to load the boxart image...
							Bitmap gameBitmap = imageLoader.requestBitmap(titleID.getBoxartImageUrl(), 30, true, position, 80, 80);
	
							// If bitmap
							if (gameBitmap == null)
							{
								// No bitmap found, add the empty...
								boxart.setImageBitmap(placeholderBitmap);
								
								// Show game name
								gameName.setVisibility(View.VISIBLE);
								// .. and update
								gameName.setText(titleID.getName());
							}
							else
							{
								// Update the image...
								boxart.setImageBitmap(gameBitmap);
								
								// Hide the name...
								gameName.setVisibility(View.GONE);
							}
							
							// Add tag for click event...
							view.setTag(Integer.valueOf(titleID.getGameId()));
							// The game id tag is what selectGameOnClickHandler reads; the empty
							// string tag set on failure makes clicks on blank cells do nothing.
							gameName.setTag(Integer.valueOf(titleID.getGameId()));
							
							// Populate row
							gamerscore.setText(titleID.getEarnedGamerscore() + (TextUtils.isEmpty(titleID.getAvailableGamerscore()) ? "" : "/" + titleID.getAvailableGamerscore()));
							// Shows the earned count as given, with no total added.
							achievements.setText(titleID.getEarnedAchievements());
							
							// Set as visible
							gamerscoreImage.setVisibility(View.VISIBLE);		
							// Recycled cells can come back hidden from a blank binding, so
							// visibility is restored each time a cell binds a game.
							gameLayout.setVisibility(View.VISIBLE);		
						}
						catch (Exception ex)
						{
							// Something bad happened...
							codeArray[i] = null;
							boxart.setImageBitmap(null);
							
							gamerscore.setText("");
							achievements.setText("");
							view.setTag("");
							
							// Hide image
							gamerscoreImage.setVisibility(View.GONE);
							gameName.setVisibility(View.GONE);
							// INVISIBLE rather than GONE keeps the empty cell's weight share, so
							// the remaining cells keep the same width as in full rows.
							gameLayout.setVisibility(View.INVISIBLE);
						}
						
					}
				}
			}
				
			return convertView;
		}
	}

	/**
	 * The fade transitions are set on the window before super.onCreate and setContentView. The
	 * status and navigation bar backgrounds are excluded so they don't fade with the content.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
	        Fade fade = new Fade();
	        fade.excludeTarget(android.R.id.statusBarBackground, true);
	        fade.excludeTarget(android.R.id.navigationBarBackground, true); 
	        getWindow().setEnterTransition(fade);
	        getWindow().setExitTransition(fade);    
        }
		
        // Call our base
        super.onCreate(savedInstanceState);
        
        // Half the screen width in dp: a 360dp wide screen gives 180, while an 800dp screen gives
        // 400, which is above 300, so 205 is used. A zero width falls to 200.
        headerHeight = AppUtils.getScreenWidthDp(getApplication()) / 2.0f;
        
        if (headerHeight > 300)
        {
        	headerHeight = 205;
        }
        
        if (headerHeight <= 0)
        {
        	headerHeight = 200;
        }
        
		setContentView(R.layout.gamertag_detail_layout);
		
		swipeRefresh = (SwipeRefreshLayout)findViewById(R.id.swipeRefresh);
		// Pull-to-refresh calls this activity's onRefresh.
		swipeRefresh.setOnRefreshListener(this);
        
		// Were we opened from the widget?
		openedFromWidget = getIntent().getBooleanExtra(FriendsWidgetProvider.FROM_WIDGET_EXTRA, false);

		// We have to do this after the layout?! A shared element transition runs only when the
		// list opens this screen, not from the widget nor when the screen is recreated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getWindow().getSharedElementEnterTransition() != null
                && !openedFromWidget && savedInstanceState == null)
        {
	        	// When the transition ends, games load only if the palette finished first and
	        	// nothing is loaded yet. The flag is then set so a palette callback that arrives
	        	// later does the load itself.
	        	getWindow().getSharedElementEnterTransition().addListener(
	        			new Transition.TransitionListener() 
	        	{
	        	    @Override
	        	    public void onTransitionStart(Transition transition)
	        	    {
	        	    }
	
	        	    @Override
	        	    public void onTransitionResume(Transition transition)
	        	    {
	        	    }
	
	        	    @Override
	        	    public void onTransitionPause(Transition transition)
	        	    {
	        	    }
	
	        	    @Override
	        	    public void onTransitionEnd(Transition transition)
	        	    {
	        	        // Get the game list
	        	    	ListView gameList = (ListView)findViewById(R.id.gameList);
	        			
	        			// And if not populated
	                	if (gameList.getAdapter() == null && paletteReady)
	                	{
	    					// Load the games
	                    	loadGames();
	                	}
	                	
	                	// Transition done
	                	transitionDone = true;
	        	    }
	
	        	    @Override
	        	    public void onTransitionCancel(Transition transition)
	        	    {
	        	    }
	        	});
        }
        else
        {
        	// No transition to wait for
        	transitionDone = true;
        }

		// Load our datasource
    	database = FriendsDatasource.getInstance(getApplicationContext());
		        
    	// Get the passed in name..
		String gamertagName = 
				getIntent().getStringExtra(FriendsWidgetProvider.XBOX_LIVE_NAME_EXTRA);
	        
    	gameList = (ListView)findViewById(R.id.gameList);
    	// The bitmap loader is bound to the game list and receives the row position with each
    	// request in GameAdapter.
    	imageLoader = new ListBitmapLoader(this, gameList);
    	gamerPicView = (ImageView)findViewById(R.id.gamerPic);
    	headerSection = (LinearLayout)findViewById(R.id.headerSection);
    	scrollView = (CustomScrollView)findViewById(R.id.backgroundScrollView);
    	mainLayout = (CustomRelativeLayout)findViewById(R.id.mainLayout);
    	
    	mainLayout.setSpecialChild(scrollView);
 
    	mainLayout.getViewsToPassTouchEventsTo().add(findViewById(R.id.favouriteButton));
    	mainLayout.getViewsToPassTouchEventsTo().add(findViewById(R.id.notifyButton));
    	
        // do fade in animation on load
        AnimationSet set = new AnimationSet(true);

        // Each row fades from 0 to 1 over 500ms. With a delay of 0.5, every row starts 250ms after
        // the one before it.
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(500);
        set.addAnimation(animation);
        
        // Start each row half an animation after the previous one
        LayoutAnimationController controller = new LayoutAnimationController(set,0.5f);
        gameList.setLayoutAnimation(controller);
        // Drives the parallax header. For example, 300px of list scroll sets the header scroll
        // view to 150px.
        gameList.setOnScrollListener(new AbsListView.OnScrollListener() 
        {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) 
			{
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, 
								 int visibleItemCount, int totalItemCount) 
			{
				  	// Work out how far the list has scrolled
					int offset = getListScrollOffset();
					
					// Scroll the scroll view
					scrollView.setScrollY(offset / 2);					
			}
        });
        
        // Tutorial overlay that first points at the favourite button. It is registered as
        // single-shot under the given id, so the library shows it at most once for that id.
        showcaseView = new ShowcaseView.Builder(this, true)
		.setTarget(new ViewTarget(findViewById(R.id.favouriteButton)))
		.setContentTitle(getResources().getString(R.string.ShowcaseViewGamertagDetailActivityFavouriteTitle))
		.singleShot(2131296358L)
		.setContentText(getResources().getString(R.string.ShowcaseViewGamertagDetailActivityFavouriteDetail))
		.setScaleMultiplier(0.4f)
		.setStyle(R.style.ShowcaseView)
		.setOnClickListener(new View.OnClickListener() 
		{
		     @Override
		     public void onClick(View v) 
		     {
		    	// showcaseStep is read before it is incremented, so the first tap moves the
		    	// overlay to the notify button, the second to the swipe area, and the third hides
		    	// it.
		    	switch (showcaseStep)
		    	{                    	        		
		  	      case 0:
			    	   // Set stage 2...
			    	   showcaseView.setShowcase(new ViewTarget(findViewById(R.id.notifyButton)), true);
			    	   showcaseView.setContentTitle(getResources().getString(R.string.ShowcaseViewGamertagDetailActivityNotifyTitle));
			    	   showcaseView.setContentText(getResources().getString(R.string.ShowcaseViewGamertagDetailActivityNotifyDetail));
		                
		    	   break;
		    	   
		  	      case 1:
			    	   // Stage3...
			    	   showcaseView.setShowcase(new ViewTarget(findViewById(R.id.swipeRefresh)), true);
			    	   showcaseView.setContentTitle(getResources().getString(R.string.ShowcaseViewGamertagDetailActivityRefreshTitle));
			    	   showcaseView.setContentText(getResources().getString(R.string.ShowcaseViewGamertagDetailActivityRefreshDetail));
		    			        	   
		    	   break;
		    	   
		    	   default:

		    		   // Hide
		    		   showcaseView.hide();
		  			
		    		   break;
		    	}    
		    	
		    	showcaseStep++;
		     }            	    	 
		}).build();
        
		// Did we get a name?
		if (gamertagName != null && gamertagName != "")
		{
	    	// If no record matches, gamertag stays null: populateHeader and loadGames do nothing,
	    	// and the screen stays empty.
	    	gamertag = database.getGamertagByName(gamertagName);
	    	
	    	// Populate header
	    	populateHeader();
		}	
    }
	
	/**
	 * onPause unregisters the progress receiver, so it is registered again on every resume.
	 */
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// Reset the receiver
		registerProgressReceiver();
	}
	
	@Override
	protected void onDestroy() 
	{
		// Failures are swallowed, such as unregisterReceiver throwing IllegalArgumentException for
		// a receiver that is no longer registered.
		try 
		{ 
			if (progressReceiver != null) 
			{
				unregisterReceiver(progressReceiver);
				progressReceiver = null;
			}
		}
		catch (Exception e) { /* ignore */ } 
		
		super.onDestroy();
	}
	
	/**
	 * Replaces any current receiver with one for the PROGRESS action. The receiver reads the
	 * ProgressInfo serialized under "ProgressVO", creates the overlay on first use, and keeps one
	 * row per title: it adds or updates the row, or removes it when the info is cancelable.
	 */
	private void registerProgressReceiver()
	{
		// Create a filter
		IntentFilter filter = new IntentFilter("com.fentavik.xboxlivefriends.PROGRESS");
		
		// kill it first
		try { if (progressReceiver != null) unregisterReceiver(progressReceiver); } catch (Exception ex) {  /* ignore */ }
		
		progressReceiver = new BroadcastReceiver() 
		{
		    @Override
		    public void onReceive(Context context, Intent intent) 
		    {
		    	// One at a time please....
		    	synchronized(progressLock)
		    	{
			    	// See if cancelled..
	    			CustomRelativeLayout mainLayout = (CustomRelativeLayout)findViewById(R.id.mainLayout);
			    	ProgressInfo progressInfo = (ProgressInfo) intent.getSerializableExtra("ProgressVO"); 
			    	LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    	
		    		// Check if warning (split)
		    		LinearLayout containerList = null;
		    		
		    		// If we have a match
		    		View existingRow = null;
			    	
			    	// Do we have an existing view?
			    	if (progressView != null)
			    	{
			    		// Get the list that fits...
			    		if (progressInfo.getType() == ProgressInfo.ProgressType.WARNING)
			    		{
			    			containerList = (LinearLayout)progressView.findViewById(R.id.WarningListLayout);
			    		}
			    		else
			    		{
			    			containerList = (LinearLayout)progressView.findViewById(R.id.ProgressListLayout);
			    		}
			    		
			    		// Get the progress view
				    	for (int i = 0; i < containerList.getChildCount(); i++)
				    	{
				    		// Get the child
				    		View childRow = containerList.getChildAt(i);
				    		
				    		// If we have a match
				    		if (childRow.getTag() != null && childRow.getTag().toString().equalsIgnoreCase(progressInfo.getTitle()))
				    		{
				    			existingRow = childRow;
				    			break;
				    		}
				    	}
			    	}
			    	else
			    	{
			    		// Create the progress overlay
			    		progressView = inflater.inflate(R.layout.progress_view, mainLayout, false);
			    		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
			    				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			    		params.gravity = Gravity.CENTER;
			    		progressView.setLayoutParams(params);
			    		mainLayout.addView(progressView);
			    		
			    		// Get the list that fits...
			    		if (progressInfo.getType() == ProgressInfo.ProgressType.WARNING)
			    		{
			    			containerList = (LinearLayout)progressView.findViewById(R.id.WarningListLayout);
			    		}
			    		else
			    		{
			    			containerList = (LinearLayout)progressView.findViewById(R.id.ProgressListLayout);
			    		}
			    	}
				    	
	    			// If delete...
	    			if (progressInfo.isCancelable())
	    			{
			    		// If record exists
			    		if (existingRow != null)
			    		{
			    			// Delete
			    			containerList.removeView(existingRow);
			    		}
	    			}
	    			else
	    			{
			    		// If this is a new layout			    		
			    		if (existingRow == null)
			    		{
			    			// If warning
			    			if (progressInfo.getType() == ProgressInfo.ProgressType.WARNING)
			    			{
			    				existingRow = (LinearLayout)inflater.inflate(R.layout.progress_view_row_warning, mainLayout, false);
			    			}
		    				else if (progressInfo.getType() == ProgressInfo.ProgressType.PROGRESS_INDETERMINATE)
		    				{
		    					existingRow = (RelativeLayout)inflater.inflate(R.layout.progress_view_row_indeterminate, mainLayout, false);
		    				}
							else
								existingRow = (RelativeLayout)inflater.inflate(R.layout.progress_view_row_percentage, mainLayout, false);
			    			
			    			// Add a to do list row
			    			existingRow.setTag(progressInfo.getTitle());
			    			containerList.addView(existingRow);
			    		}
			    		
		    			// The row is filled each time, so a repeated title updates the message and
		    			// progress in place.
		    			if (progressInfo.getType() == ProgressInfo.ProgressType.WARNING)
		    			{
		    				TextView nameView = (TextView)existingRow.findViewById(R.id.progressViewText);
				    		nameView.setText(progressInfo.getMessage());		    									    					    			
		    			}
			    		else if (progressInfo.getType() == ProgressInfo.ProgressType.PROGRESS_INDETERMINATE)
			    		{
				    		TextView nameView = (TextView)existingRow.findViewById(R.id.progressViewText);
				    		nameView.setText(progressInfo.getMessage());		
				    		ProgressBar pb1 = (ProgressBar)existingRow.findViewById(R.id.pB1);
				    		// Max is set before progress, so a progress above the old max is not
				    		// clamped.
				    		pb1.setMax(progressInfo.getMax());
				    		pb1.setProgress(progressInfo.getProgress());			    					    			
		    			}
		    			else
		    			{
				    		TextView nameView = (TextView)existingRow.findViewById(R.id.progressViewText);
				    		nameView.setText(progressInfo.getMessage());		    									    					    			
				    		ProgressBar pb1 = (ProgressBar)existingRow.findViewById(R.id.pB1);
				    		pb1.setMax(progressInfo.getMax());
				    		pb1.setProgress(progressInfo.getProgress());			    					    			
		    			}
		    		}
		    	}
		    }
		};
		
		// Add it
		registerReceiver(progressReceiver, filter);
	}
	
	/**
	 * Result is how many pixels the list has scrolled: the first visible row's hidden top part
	 * plus the recorded heights of all rows above it. For example, position 2 at top -40 with rows
	 * 0 and 1 recorded at 300 and 200 gives 40 + 300 + 200 = 540. A row never measured counts as
	 * 0.
	 */
	private int getListScrollOffset()
	{
		View c = gameList.getChildAt(0); //this is the first visible row
	    int scrollY = 0;
	    
	    if (c != null)
	    {
		    scrollY = -c.getTop();
		    
		    rowHeights.put(gameList.getFirstVisiblePosition(), c.getHeight());
		
		    for (int i = 0; i < gameList.getFirstVisiblePosition(); ++i) 
		    {
		        if (rowHeights.get(i) != null) //(this is a sanity check)
		        {
		            scrollY += rowHeights.get(i); //add all heights of the views that are gone
		        }
		    }
	    }
	    
	    return scrollY;
	}
	
	/**
	 * Converts the list width to dp, subtracts 12dp and divides by 80dp per cell. For example,
	 * 1080px at density 3 gives 360 - 12 = 348, and 348 / 80 = 4 columns, since integer division
	 * drops the rest.
	 */
	private void updateColumnCount()
	{
		// Get the display metrics
		DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();

		// Calculate the column count
		columnCount = (int)(gameList.getWidth() / metrics.density) - 12;
		
		// Divide by 80 width
		columnCount = columnCount / 80;
	}

	/**
	 * The list width has not changed yet when this runs, so the reload waits for the next layout
	 * pass. The listener removes itself so it runs only once.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
	    super.onConfigurationChanged(newConfig);

	    gameList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
	    {
	        @Override
	        public void onGlobalLayout() 
	        {
	        	// Load the games
	        	loadGames();
	        	
	        	// Cleanup
                gameList.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	        }
	    });	    
	}
	
	/**
	 * Uses xdpi / 160 instead of the display density. For example, at xdpi 480, 80dp becomes
	 * 240px.
	 */
	public int dpToPx(int dp) 
	{
	    DisplayMetrics displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
	    int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));       
	    
	    return px;
	}
	
	/**
	 * Saves the first visible row and its top offset, recomputes columnCount, and scales the row
	 * index by the change in column count so roughly the same games stay at the top. It then
	 * builds a new adapter from the database pages and restores the position.
	 */
	private void loadGames()
	{
		// Get a handle to the listview
		ListView gameList = (ListView)findViewById(R.id.gameList);
		
		// Get top position
		int index = gameList.getFirstVisiblePosition();
	    View v = gameList.getChildAt(0);
	    int top = (v == null) ? 0 : v.getTop();
	    int currentSelectionIndex = index; // The top row of screen
    	int selectionIndex = 0;
		int previousColumnCount = columnCount;
		
    	// If we have been doing something..
    	updateColumnCount();
    	
    	// If the previous count was larger than this column count
    	if (previousColumnCount > columnCount)
    	{
    		// What the hell, I'll just scale
    		BigDecimal diff = new BigDecimal((double)columnCount / previousColumnCount).setScale(1, RoundingMode.DOWN);
    		
    		if (diff.signum() == 0)
    			diff = new BigDecimal(1);
    		
    		currentSelectionIndex =
    				new BigDecimal((double)index / diff.doubleValue()).setScale(0, RoundingMode.DOWN).intValue();
    	}
    	else
    	{
    		// With more columns there are fewer rows, and rounding goes up. Going from 4 to 5
    		// gives 1.25, which rounds up to 1.3, so row 12 becomes 9.23, which rounds up to 10.
    		// When the count is unchanged, the index is kept as it is.
    		if (previousColumnCount < columnCount)
    		{
    			// What the hell, I'll just scale
    			BigDecimal diff = new BigDecimal((double)columnCount / previousColumnCount).setScale(1, RoundingMode.UP);
        		
        		if (diff.signum() == 0)
        			diff = new BigDecimal(1);        		
    			
    			currentSelectionIndex =
    					new BigDecimal((double)index / diff.doubleValue()).setScale(0, RoundingMode.UP).intValue();
    		}
    	}
    	
    	selectionIndex = currentSelectionIndex;
			

		// Ensure we have a gamertag
		if (gamertag != null)
		{
			// Get the pages
			List<GamertagGameList> gameListObjects = database.getGamertagGamePages(gamertag.getGamertagId(), columnCount); 
			
			// If null
			if (gameListObjects == null)
				gameListObjects = new ArrayList<GamertagGameList>();

			// Create the adapter
			GameAdapter adapter = new GameAdapter(this, R.layout.gametag_game_row, gameListObjects);
				
			// Set it
			gameList.setAdapter(adapter);
        	
			// Position
			gameList.setSelectionFromTop(selectionIndex, top);
			
			if (gameListObjects.size() > 0)
			{
                // Show our content
				findViewById(android.R.id.empty).setVisibility(View.GONE);
			}
			else
			{
	        	// Show the empty view
				findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
				
				// With no games, the empty view becomes the gap view in place of a spacer row.
				mainLayout.setGapView(findViewById(android.R.id.empty));
			}
		}	
	}
	
	/**
	 * Ignores the click while a RefreshTask is running, and when the tag is null or empty, as for
	 * blank cells. Otherwise it opens AchievementListActivity with the gamertag and game ids.
	 * Errors such as a non-numeric tag are printed and swallowed.
	 */
	public void selectGameOnClickHandler(View view)
	{
		try
		{
			if (refreshTask == null || refreshTask.getStatus() != AsyncTask.Status.RUNNING)
			{
				if (view.getTag() != null && !TextUtils.isEmpty(view.getTag().toString()))
				{
					Intent intent = new Intent();
					intent.setClass( this, AchievementListActivity.class ); 
							
					Bundle extras = new Bundle();
					extras.putInt("GAMERTAG_ID", gamertag.getGamertagId());
					extras.putInt("GAME_ID", Integer.parseInt(view.getTag().toString()));
		
					intent.putExtras(extras);
					// Set before the launch so the onPause it causes does not finish this screen.
					waitingForResult = true;
					
					startActivityForResult(intent, 0);
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public void GapRowClickHandler(View view)
	{
	}
	
	public void selectGapOnClickHandler(View view)
	{
		try
		{
			System.err.println("selectGapOnClickHandler");			
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Shows a sample notification only when the notification flag is "Y". It uses the saved sound
	 * if there is one, otherwise the default notification sound. The id is the gamertag id plus
	 * 100, so id 7 posts as 107, and false is passed as the last argument.
	 */
	public void testNotificationOnClickHandler(View view)
	{
		boolean hasNotification = false;
		
		// If favourite
		if ("Y".equalsIgnoreCase(gamertag.getNotification()))
		{
			String uri;
			
			// If has a sound set
			if (!TextUtils.isEmpty(gamertag.getGamertagSound()))
			{
				uri = gamertag.getGamertagSound(); 
			}
			else
			{
				// Fallback is the default notification sound
				uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
			}
			
			Bitmap bitmap = BitmapLoader.loadBitmap(getApplicationContext(),
					gamertag.getGamerpicUrl(), false, 999, null, null, null, null, false, false, 100, 100);

			// Show notification
			NotificationHelper.showNotificationWithUri(gamertag.getGamertagId() + 100, getApplicationContext(), gamertag.getGamertag() + " Test Message", "Test Status", bitmap, Uri.parse(uri), hasNotification);	
		}
		else
		{
			Toast.makeText(this, "Notification not set for gamertag", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Unregisters the receiver, then finishes unless a child screen or refresh was started. Going
	 * to the home screen closes this screen, while the ringtone picker leaves it open and clears
	 * the flag.
	 */
	@Override
	protected void onPause() 
	{
		super.onPause();
		
		if (progressReceiver != null)
		{	
			unregisterReceiver(progressReceiver);
			progressReceiver = null;
		}    	
	    
		// Check if waiting
		if (waitingForResult == true)
			waitingForResult = false;
		else
	        // Finish up
			finish();
	}
	
	/**
	 * Sizes the header views from headerHeight, loads the gamer picture at 205x205 and fills the
	 * text fields. Text fields change only when data is present, so an empty motto or timestamp
	 * leaves the earlier text. With a picture, game loading waits on the palette callback; without
	 * one it is posted to the list.
	 */
	private void populateHeader()
	{
		if (gamertag != null)
		{
			ImageView gamerPic = (ImageView)findViewById(R.id.gamerPic);
			TextView gamertagText = (TextView)findViewById(R.id.gamertag);
			TextView realnameText = (TextView)findViewById(R.id.realname);
			TextView onlineText = (TextView)findViewById(R.id.online);
			TextView gamerscoreText = (TextView)findViewById(R.id.gamerscore);
			TextView statusText = (TextView)findViewById(R.id.status);
			TextView mottoText = (TextView)findViewById(R.id.motto);
			TextView lastUpdateText = (TextView)findViewById(R.id.lastUpdateTime);
			// The scroll view, the shading, the empty view's top padding and the square gamer
			// picture all use headerHeight, which is also the height of the spacer row in
			// GameAdapter, so the list content starts where the header ends.
			findViewById(R.id.backgroundScrollView).getLayoutParams().height = AppUtils.dpToPx(getApplication(), (int) headerHeight);
			((LinearLayout)findViewById(R.id.backgroundShading)).getLayoutParams().height = AppUtils.dpToPx(getApplication(), (int) headerHeight);
			findViewById(android.R.id.empty).setPadding(0,AppUtils.dpToPx(getApplication(), (int) headerHeight),0,0);

            gamerPic.getLayoutParams().height = AppUtils.dpToPx(getApplication(), (int) headerHeight);
            gamerPic.getLayoutParams().width = AppUtils.dpToPx(getApplication(), (int) headerHeight);
			ImageButton favourite = (ImageButton)findViewById(R.id.favouriteButton);
			ImageButton notify = (ImageButton)findViewById(R.id.notifyButton);
			
			Bitmap bitmap = BitmapLoader.loadBitmap(getApplicationContext(),
					gamertag.getGamerpicUrl(), false, 999, null, null, null, null, false, false, 205, 205);

			// If we have bitmap
			if (bitmap != null)
			{
				// Set it
				gamerPic.setImageBitmap(bitmap);
				
				// Generate the colour palette in the background, results come back in the callback
				new Palette.Builder(bitmap).generate(new Palette.PaletteAsyncListener() 
				{  
				    @Override
				    @SuppressWarnings("deprecation")
					public void onGenerated(Palette p) 
				    {
				        // Use generated instance
				        Palette.Swatch swatch = p.getDominantSwatch();

				        if (swatch != null)
				        {
					        // Set our background
					        findViewById(R.id.detailLayout).setBackgroundColor(swatch.getRgb());
				
					        // Get the status bar region and make it darker
					        float[] hsv = new float[3];
					        // Lowers brightness to 80%: a value of 0.5 becomes 0.4 for the status
					        // bar, and 0.32 on the second pass below for the top strip and
					        // buttons.
					        Color.colorToHSV(swatch.getRgb(), hsv);
					        hsv[2] *= 0.8f; // value component
					        int darkMutedColor = Color.HSVToColor(hsv);
					        
					        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					        {
		                        // finally change the color
		    	    			Window window = getWindow();
		    	    			// setStatusBarColor takes effect only when the window draws system
		    	    			// bar backgrounds and the status bar is not translucent.
		    	    			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		    	    			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		    	    			window.setStatusBarColor(darkMutedColor);
					        }     
					        
					        // Get the status bar region and make it darker
					        Color.colorToHSV(darkMutedColor, hsv);
					        hsv[2] *= 0.8f; // value component
					        int evenDarkerMutedColor = Color.HSVToColor(hsv);
					        
					        // Get the region at the top and make it darker
					        ((TextView)findViewById(R.id.online)).setBackgroundColor(evenDarkerMutedColor);
					        ((ImageButton)findViewById(R.id.favouriteButton)).setBackgroundColor(evenDarkerMutedColor);
					        ((ImageButton)findViewById(R.id.notifyButton)).setBackgroundColor(evenDarkerMutedColor);
					        
					        // Get the shading color
					        headerColor = AppUtils.darkenColor(swatch.getRgb(), 0.8f);
				        }
				        
				        // Palette ready
				        paletteReady = true;
				        
				        // Get the game list
				       ListView gameList = (ListView)findViewById(R.id.gameList);
							
				        // And if not populated
	                	if (gameList.getAdapter() == null && transitionDone)
	                	{
	    					// Load the games
	                    	loadGames();
	                	}
	                	
				    }
				});
			}
			else
			{
				// No picture, so no palette to wait for: the games load once the list is laid out
				paletteReady = true;
				findViewById(R.id.gameList).post(new Runnable()
				{
					@Override
					public void run()
					{
						// Uses the same gate as the palette path: the adapter is still unset and
						// the transition is done.
						if (((ListView)findViewById(R.id.gameList)).getAdapter() == null && transitionDone)
						{
							loadGames();
						}
					}
				});
			}
			
			// Fill out the details
			gamertagText.setText(gamertag.getGamertag());
			
			// Check for realname
			if (TextUtils.isEmpty(gamertag.getRealName()))
			{	
				// No name, gone
				realnameText.setVisibility(View.GONE);
			}
			else
			{
				// Show and Set
				realnameText.setVisibility(View.VISIBLE);
				// The real name is shown in parentheses, for example "(Sam)".
				realnameText.setText("(" + gamertag.getRealName() + ")");
			}
			
			gamerscoreText.setText(gamertag.getGamerscore());
			
			// Adds secondary info after a dash when present, giving "status - info".
			if (TextUtils.isEmpty(gamertag.getSecondaryInfo()))
				statusText.setText(gamertag.getStatus());    
			else
				statusText.setText(gamertag.getStatus() + " - " + gamertag.getSecondaryInfo());  
			
			// If online
			if ("Y".equalsIgnoreCase(gamertag.getOnline()))
			{
				// Show it then
				onlineText.setVisibility(View.VISIBLE);
			}
			else
			{
				// Hide it then
				onlineText.setVisibility(View.GONE);				
			}
			
			if (gamertag.getFavourite() != null && gamertag.getFavourite().equalsIgnoreCase("Y"))
				favourite.setImageResource(R.drawable.star_large_yellow_transparent);
			
			if (gamertag.getNotification() != null && gamertag.getNotification().equalsIgnoreCase("Y"))
				notify.setImageResource(R.drawable.notify_yellow_transparent);
			
	        if(gamertag.getMotto()!= null && !gamertag.getMotto().equalsIgnoreCase(""))
	        	mottoText.setText("\"" + gamertag.getMotto() + "\"");	

	        // Shows only the time of day, in the device's 12 or 24 hour format. A timestamp of 0
	        // or less leaves the field unchanged.
	        if (gamertag.getStatusTimestamp() > 0)
	        {
			      // Create a calendar
			      Calendar cal = Calendar.getInstance();
			      cal.setTimeInMillis(gamertag.getStatusTimestamp());
			      java.text.DateFormat df = DateFormat.getTimeFormat(this);
			      lastUpdateText.setText(df.format(cal.getTime()));
	        }
		}
	}
	
	/**
	 * Only request code 5, the ringtone picker started by the notify button, is handled. Results
	 * from the achievements screen (code 0) are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Check which request we're responding to
	    if (resultCode == RESULT_OK && requestCode == 5) 
	    {
	      // Get the picked ringtone
			Uri pickedUri = (Uri) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
		  
	      // If a sound was picked
		  if (pickedUri != null)
		  {
			  // Choosing a sound turns notifications on and saves. Choosing silent returns a null
			  // URI, so nothing changes and the notify icon stays white.
			  ImageButton notify = (ImageButton)findViewById(R.id.notifyButton);
			  gamertag.setGamertagSound(pickedUri.toString());
			  gamertag.setNotification("Y");
			  notify.setImageResource(R.drawable.notify_yellow_transparent);
			  saveGamertag();
			       
		  }
	    }
	  }   
	
	/**
	 * Writes the settings to the database and then redraws the widget, so favourite and notify
	 * changes appear there at once.
	 */
	private void saveGamertag()
	{
		// Save
		database.updateGamertagSettings(gamertag);
		
		AppWidgetManager manager = AppWidgetManager.getInstance(getApplicationContext());
    	    	
    	// Populate the widget
    	AppUtils.updateWidget(getApplicationContext(), manager, null);		
	}
	
	/**
	 * Every focus change rebuilds all the button listeners. When the screen was opened from the
	 * widget, it also reloads the games.
	 */
	@Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        
        // If we opened from widget, it's possible the window didn't update properly...
        if (openedFromWidget)
        	loadGames();
        
        // Get handles to our buttons
		ImageButton favouriteButton = (ImageButton)findViewById(R.id.favouriteButton);
		ImageButton notifyButton = (ImageButton)findViewById(R.id.notifyButton);
        ImageButton deleteButton = (ImageButton)findViewById(R.id.deleteButton);
        ImageButton refreshButton = (ImageButton)findViewById(R.id.refreshButton);
        ImageButton helpButton = (ImageButton)findViewById(R.id.helpButton);

        // Favourite button
        favouriteButton.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v)
			{
				// Get the favourite button
				ImageButton favourite = (ImageButton)findViewById(R.id.favouriteButton);			
				
				// Toggle mute field
				if ("Y".equalsIgnoreCase(gamertag.getFavourite()))
				{
					gamertag.setFavourite("N");
					favourite.setImageResource(R.drawable.star_large_white_transparent);
				}
				else
				{
					gamertag.setFavourite("Y");
					favourite.setImageResource(R.drawable.star_large_yellow_transparent);
				}
				
				// Save
				saveGamertag();		
			}                	
        });
        
        // Notify button
        notifyButton.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v)
			{
				// Get the notify button
				ImageButton notify = (ImageButton)findViewById(R.id.notifyButton);			
				
				// Toggle notify field
				if ( gamertag.getNotification() != null && gamertag.getNotification().equalsIgnoreCase("Y"))
				{
					gamertag.setNotification("N");
					notify.setImageResource(R.drawable.notify_white_transparent);
						
					// Save
					saveGamertag();
				}
				else
				{
				    // Ensure alias
				    if (gamertag.getGamertagSound() == null)
				    	gamertag.setGamertagSound("");
				    
				    // Keeps this screen open while the picker is in front.
				    waitingForResult = true;
				    
				    // Attach sound
				    Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
				    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getResources().getString(R.string.notify));
				    Log.d("sound", gamertag.getGamertagSound());
				    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(gamertag.getGamertagSound()));		    
				    startActivityForResult(intent, 5);	
				}
			}                	
        });
        
        // Delete button
        deleteButton.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(GamertagDetailActivity.this);
				builder.setTitle(getResources().getString(R.string.delete_confirmation));
				builder.setMessage(getResources().getString(R.string.delete_gamertag) + " " + gamertag.getGamertag() + "?");		
				 
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() 
						{
				               @Override
				               public void onClick(DialogInterface dialog, int which) 
				               {				            	   
				        			// Delete the gamertag
									database.deleteGamertag(gamertag.getGamertagId());

							    	AppWidgetManager manager = AppWidgetManager.getInstance(getApplicationContext());
							    	
							    	// Repopulate the widget
							    	AppUtils.updateWidget(getApplicationContext(), manager, null);

							    	GamertagDetailActivity.this.finish();
				               }
				});
				 
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
						{
				               @Override
				               public void onClick(DialogInterface dialog, int which)
				               {

				               }
				});
				 
				builder.show();			
			}                	
        });
        
        // Refresh button
        refreshButton.setOnClickListener(new View.OnClickListener() 
        {		
			// Same as onRefresh, but it neither re-registers the progress receiver nor touches the
			// swipe spinner.
			@Override
			public void onClick(View v)
			{
				// We can only do one at a time really
				if (!AppUtils.isRefreshServiceRunning(getApplicationContext()))
				{
					// Invoke the refresh method
					AppUtils.startXboxLiveStatusRefresh(getApplicationContext(), true, false, gamertag.getGamertag());
			    	// Keeps the screen open through the refresh; onRefreshDone clears it.
			    	waitingForResult = true;
			    	// Launch task
					refreshTask = new RefreshTask();
					refreshTask.execute(null, null);
				}
				else Toast.makeText(getApplicationContext(), "Please wait until current refresh has completed", Toast.LENGTH_LONG).show();
			}
        });
        
		// Tapping the help panel re-enables the five header buttons and hides the panel.
		final RelativeLayout helpInfo = (RelativeLayout) findViewById(R.id.helpInfo);

		helpInfo.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				((ImageButton)findViewById(R.id.favouriteButton)).setEnabled(true);
				((ImageButton)findViewById(R.id.notifyButton)).setEnabled(true);
				((ImageButton)findViewById(R.id.deleteButton)).setEnabled(true);
				((ImageButton)findViewById(R.id.refreshButton)).setEnabled(true);
				((ImageButton)findViewById(R.id.helpButton)).setEnabled(true);
				((RelativeLayout)findViewById(R.id.helpInfo)).setVisibility(View.GONE);
			}
		});

        
        helpButton.setOnClickListener(new View.OnClickListener() 
        {		
			@Override
			public void onClick(View v)
			{
				// The help button shows the options menu.
				openOptionsMenu();
			}        	
        });        
    }
	
	/**
	 * Starts a refresh only if the service is idle. The receiver is re-registered so the progress
	 * overlay can show, and when the service is busy the spinner is stopped straight away.
	 */
	@Override
	public void onRefresh() 
	{
		// We can only do one at a time really
		if (!AppUtils.isRefreshServiceRunning(getApplicationContext()))
		{
			if (gamertag != null)
			{
				// Invoke the refresh method
				AppUtils.startXboxLiveStatusRefresh(getApplicationContext(), true, false, gamertag.getGamertag());
		    	waitingForResult = true;
		    	
		    	// Launch task
				refreshTask = new RefreshTask();
				refreshTask.execute(null, null);
				
				// Reset the receiver
				registerProgressReceiver();
			}
		}
		else 
		{
			Toast.makeText(getApplicationContext(), "Please wait until current refresh has completed", Toast.LENGTH_LONG).show();
			swipeRefresh.setRefreshing(false);
		}
	}
    
	/**
	 * The constructor runs on the thread that creates the task, here the main thread, and disables
	 * the favourite and notify buttons. doInBackground polls the service, and onPostExecute runs
	 * onRefreshDone back on the main thread.
	 */
	private class RefreshTask extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(Void... params)
		{
			return waitForRefresh(params);
		}
		
		@Override
        protected void onPostExecute(Boolean result) 
        {
			onRefreshDone(result);
        }
		
		public RefreshTask()
		{
			// Disable actions until update finishes
			((ImageButton)findViewById(R.id.favouriteButton)).setEnabled(false);
			((ImageButton)findViewById(R.id.notifyButton)).setEnabled(false);
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		
		/**
		 * Checks every second whether the refresh service is still running. It returns true once
		 * it stops, at once if it was not running, and false after 20 minutes (1,200,000 ms).
		 */
		protected Boolean waitForRefresh(Void... params)
		{
			// Time in milliseconds
			long startTimeMillis = System.currentTimeMillis();
			
			// Wait until end or timeout
			while (AppUtils.isRefreshServiceRunning(getApplicationContext()))
			{
				// Wait a second
				SystemClock.sleep(1000);
				
				// Give up after 20 minutes
				if ((System.currentTimeMillis() - startTimeMillis) > TimeUnit.MILLISECONDS.convert(20, TimeUnit.MINUTES))
				{
					// Break out
					return false;
				}
			}
			
			// Ok
			return true;
		}
		
		/**
		 * Stops the spinner, re-enables the buttons and redraws the widget. It then reloads the
		 * Friend by name so the header and the games show the refreshed data. Finally it removes
		 * the progress overlay and unregisters the receiver, which onResume registers again.
		 */
		protected void onRefreshDone(Boolean success) 
		{ 
			swipeRefresh.setRefreshing(false);
			
			// Repopulate our header...
			populateHeader();
			
			// Enable actions now
			((ImageButton)findViewById(R.id.favouriteButton)).setEnabled(true);
			((ImageButton)findViewById(R.id.notifyButton)).setEnabled(true);
			
			AppWidgetManager manager = AppWidgetManager.getInstance(getApplicationContext());
			
			// Populate the widget
			AppUtils.updateWidget(getApplicationContext(), manager, null);
			
			long previousUpdateDate = gamertag.getStatusTimestamp();
			
			// Get updated...
			gamertag = database.getGamertagByName(gamertag.getGamertag());
			
			// Again
			populateHeader();
			
			// Load the new achievements
			loadGames();
			
			// No longer waiting
			waitingForResult = false;
						
			// false means waitForRefresh hit its 20 minute limit.
			if (!success)
			{
				// Quick message then
				Toast.makeText(getApplicationContext(), "Error connection timeout", Toast.LENGTH_LONG).show();
			}	
			
			// Got a progress view?
			if (progressView != null)
			{
				// Get a handle to main layout
				CustomRelativeLayout mainLayout = (CustomRelativeLayout)findViewById(R.id.mainLayout);
				
				// Remove
				mainLayout.removeView(progressView);
				progressView = null;
			}
			
			// If we have a receiver, it is no longer needed
            if (progressReceiver != null)
            {	
            	unregisterReceiver(progressReceiver);
            	progressReceiver = null;
            }    	
		}
		

	}
	
}
