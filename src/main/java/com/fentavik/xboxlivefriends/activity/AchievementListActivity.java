/*
 * Shows one friend's achievements and challenges for a single game, under a header with game art,
 * gamerscore and description. onCreate reads the game and gamertag ids from the launching intent,
 * loads both records from FriendsDatasource, binds the header and fills the list. If no
 * achievements are stored yet, it starts a RefreshTask in the background. RefreshTask runs
 * AchievementLoader off the UI thread and reports back through messageHandler. The handler then
 * redraws the list and header, shows a connection error, or starts an authentication key refresh.
 * The A/C radio toggle switches the adapter between the two lists without reloading. A background
 * scroll view follows the list at half its scroll speed.
 */
package com.fentavik.xboxlivefriends.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.fentavik.xboxlivefriends.AchievementLoader;
import com.fentavik.xboxlivefriends.AppUtils;
import com.fentavik.xboxlivefriends.CustomRelativeLayout;
import com.fentavik.xboxlivefriends.CustomScrollView;
import com.fentavik.xboxlivefriends.ListBitmapLoader;
import com.fentavik.xboxlivefriends.R;
import com.fentavik.xboxlivefriends.ViewBitmapLoader;
import com.fentavik.xboxlivefriends.database.FriendDetails;
import com.fentavik.xboxlivefriends.database.Friend;
import com.fentavik.xboxlivefriends.database.FriendsDatasource;
import com.fentavik.xboxlivefriends.database.GamertagGame;
import com.fentavik.xboxlivefriends.services.UpdateAuthenticationKeyService;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

public class AchievementListActivity extends Activity implements SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Taken from the GAME_ID extra, with -1 when the extra is absent. It is used in every
	 * datastore query.
	 */
	private int gameId;
	private Friend gamertag;
	private GamertagGame game;
	private FriendsDatasource dataStore;
	private ListBitmapLoader achievementImageLoader;
	private ViewBitmapLoader boxartLoader;
	private SwipeRefreshLayout swipeRefresh;
	private ListView achievementListView;
	private CustomScrollView backgroundScrollView;
	private CustomRelativeLayout mainLayout;
	/**
	 * Saved in onPause and restored by populateList, so the list keeps its scroll position across
	 * pause and resume and across refreshes.
	 */
	private Parcelable listState;
	private boolean initialLoad = true;
	/**
	 * Caches the height of each row that has been the first visible row, keyed by list position.
	 * getScrollOffset uses it to estimate how far the list has scrolled.
	 */
	private Dictionary<Integer, Integer> itemHeights = new Hashtable<Integer, Integer>();
	private ShowcaseView showcaseView;
	private boolean busy = false;
	/**
	 * Selects which list the adapter shows: "A" for achievements or "C" for challengers. The radio
	 * toggle sets it.
	 */
	private String filter = "A";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        overridePendingTransition(R.anim.animation_enter, R.anim.animation_leave);

        setContentView(R.layout.achievement_list_layout);
        
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        swipeRefresh.setOnRefreshListener(this);
        
        dataStore = FriendsDatasource.getInstance(getApplicationContext());
        achievementListView = ((ListView) findViewById(R.id.achievementList)); 
        
        achievementImageLoader = new ListBitmapLoader(this, achievementListView);
        boxartLoader = new ViewBitmapLoader(this, this);
        
    	gameId = getIntent().getIntExtra("GAME_ID", -1);
    	// Both lookups depend on the intent extras. The game query needs the gamertag row to
    	// exist, because it calls getGamertagId on it.
    	gamertag = dataStore.getGamertagById(getIntent().getIntExtra("GAMERTAG_ID", -1));
    	game = dataStore.getGamertagGame(gamertag.getGamertagId(), this.gameId);
    	
    	backgroundScrollView = (CustomScrollView) findViewById(R.id.backgroundScrollView);
    	mainLayout = (CustomRelativeLayout)findViewById(R.id.mainLayout);
    	
    	// Adds the description scroll view and both radio buttons to the collection returned by
    	// mainLayout.getViewsToPassTouchEventsTo().
    	mainLayout.getViewsToPassTouchEventsTo().add(findViewById(R.id.gameDescriptionScollView));
    	mainLayout.getViewsToPassTouchEventsTo().add(findViewById(R.id.rbAchievements));
    	mainLayout.getViewsToPassTouchEventsTo().add(findViewById(R.id.rbChallengers));
    	
        //------------------------- layout Animations
	    AnimationSet set = new AnimationSet(true);
	
	    Animation animation = new AlphaAnimation(0.0f, 1.0f);
	    animation.setDuration(500);
	    set.addAnimation(animation);
	    // Each row fades in over 500 ms, and each row starts half a duration (250 ms) after the
	    // one before it, so row 3 begins at 750 ms.
	    LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
	    achievementListView.setLayoutAnimation(controller);
    
    	achievementListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
				// background scrolls at half the list's speed
				int scrollDistance = getScrollOffset();
				// Example: with a list offset of 340 px, the background scrolls to 170 px.
				backgroundScrollView.setScrollY(scrollDistance / 2);
				
				if (swipeRefresh != null){
				}
				
			}
		});
    	
    	((RadioGroup)findViewById(R.id.toggle)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				Log.d("appendLog", "checked " + checkedId);
				// Both checks compare against resource ids, so a checkedId matching neither one
				// leaves filter unchanged.
				if (checkedId == R.id.rbAchievements) {
					filter="A";
				}
				if (checkedId == R.id.rbChallengers) {
					filter="C";
				}
				
				// Passes false so that toggling tabs never starts a network refresh, even when a
				// list is empty.
				populateList(false);				
			}
		});
		
    	bindGameHeader();
		
		// A one-time overlay that points at the swipe-refresh area. Tapping it hides it.
		showcaseView = new ShowcaseView.Builder(this, true)
		.setTarget(new ViewTarget(findViewById(R.id.swipeRefresh)))
		.setContentTitle(getResources().getString(R.string.ShowcaseViewFriendsListActivityRefreshTitle))
		.singleShot(2131296273l)
		.setContentText(getResources().getString(R.string.ShowcaseViewAchievementRefresh))
		.setScaleMultiplier(1f)
		.setStyle(R.style.ShowcaseView)
		.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showcaseView.hide();
			}
		}).build();
    	
    	// Passes true here only, so the first display can start a download when nothing is stored.
    	// onResume calls populateList again with false.
    	populateList(true);
    	
    }
    
    /**
     * Adds the scrolled-off part of the first visible child (minus its top) to the cached heights
     * of all rows above it. Example: first visible position 3 with top -40 and cached heights of
     * 100 for rows 0 to 2 gives 40 + 300 = 340. Rows never seen as first visible have no entry and
     * add nothing.
     */
    private int getScrollOffset()
    {
        int scrollOffset = 0;
        // check if the first item of the list is visible
        View view = achievementListView.getChildAt(0);
        // When the list has no children the offset stays 0.
        if( view != null )
        {
            scrollOffset = -view.getTop();
            itemHeights.put( achievementListView.getFirstVisiblePosition(), view.getHeight());
            // add heights of previous items
            for( int z=0; z<achievementListView.getFirstVisiblePosition(); z++ )
            	if (itemHeights.get(z) != null)
            		scrollOffset += itemHeights.get(z);
        }
        return scrollOffset;
    }
    
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
                 // Only request code 1 is handled. RESULT_OK retries the refresh, and
                 // RESULT_CANCELED shows the connection error text.
                 if (requestCode == 1) {
                          if(resultCode == Activity.RESULT_OK) { //update was successful...
                                   RefreshTask refresh = new RefreshTask(Thread.currentThread(), getApplicationContext(), true);
                        			new Thread(refresh).start();
                                   
                          }
                          if (resultCode == Activity.RESULT_CANCELED){ //update failed.
                                   TextView error = (TextView) findViewById(R.id.achievementErrorText);
                      			error.setVisibility(View.VISIBLE);
                      			error.setText(getResources().getString(R.string.dataConnectionError));
                          }
                 }
                 
        }
    /**
     * Rebuilds the adapter from the datastore each time, querying both kinds ("A" and "C") so the
     * challenger tab and both counts stay current whichever list is shown.
     */
    private void populateList(boolean autoUpdate){
    	
    	ListView achievementList = (ListView)findViewById(R.id.achievementList);
    	
    	List<FriendDetails> achievements = this.dataStore.getAchievements(this.gamertag.getGamertagId(), this.gameId, "A");
    	List<FriendDetails> challengers = this.dataStore.getAchievements(this.gamertag.getGamertagId(),this.gameId, "C");

    	achievementList.setAdapter(new AchievementAdapter(this, R.layout.list_achievement_row, (filter=="A" ?  achievements : challengers) ));
    	
    	// Hides the challengers tab when the game has no challenger entries.
    	if (challengers.size() == 0)
    		((RadioButton)findViewById(R.id.rbChallengers)).setVisibility(View.GONE);
    	else
    		((RadioButton)findViewById(R.id.rbChallengers)).setVisibility(View.VISIBLE);
    	
    	if (listState != null)
    		achievementList.onRestoreInstanceState(listState);
 
    	// With autoUpdate set and no stored achievements, the method starts a refresh instead of
    	// writing counts. The counts are written later, when messageHandler calls
    	// populateList(false).
    	if (autoUpdate && achievements.size() == 0 ){
    		// Posting defers setRefreshing to a later pass of the UI thread's message queue. The
    		// isRefreshing check avoids restarting a spinner that is already running.
    		swipeRefresh.post(new Runnable() {
    		    @Override
    		    public void run() {
    		         if (! swipeRefresh.isRefreshing()) {
    		        	 swipeRefresh.setRefreshing(true);
    		         }

    		    }
    		});
        	RefreshTask refresh = new RefreshTask(Thread.currentThread(), getApplicationContext(), true);
			new Thread(refresh).start();
    	}else{
	    	// Example: 12 earned out of 50 stored achievements displays "12/50".
	    	TextView gameAchievements = (TextView) findViewById(R.id.achievementGameAchievements);
	    	// Reads as unlocked over total count.
	    	gameAchievements.setText(this.game.getEarnedAchievements()+"/"+achievements.size());
	    	
	    	TextView gameGifts = (TextView) findViewById(R.id.achievementGameGifts);
	    	int giftsCount = 0;
	    	// A non-empty unlock text marks an entry as unlocked, for both counts and rows.
	    	for (FriendDetails challenger : challengers){
	    		if (!TextUtils.isEmpty(challenger.getUnlockText()))
	    			giftsCount++;
	    	}
	    	
	    	// Example: 5 challengers with 2 non-empty unlock texts displays "2/5".
	    	gameGifts.setText(giftsCount+"/"+challengers.size());
    	}
    }

	public void youtubeButtonClickHandler(View button){
		try{
			// The tag is set in AchievementAdapter.getView for every bound row. A missing or empty
			// tag means there is nothing to search for.
			if (button.getTag() == null || TextUtils.isEmpty(button.getTag().toString()))
				return;
			
			// Sends the tag text as a search query to the YouTube app only. An exception, such as
			// no activity being found when that app is missing, is printed and otherwise ignored.
			Intent youtubeSearch = new Intent(Intent.ACTION_SEARCH);
		    youtubeSearch.setPackage("com.google.android.youtube");
		    youtubeSearch.putExtra("query", button.getTag().toString());
		    youtubeSearch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    startActivity(youtubeSearch);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
    
	private void bindGameHeader(){
		RelativeLayout achievementGame = (RelativeLayout)findViewById(R.id.achievementGame);
		ImageView backgroundImage = (ImageView)findViewById(R.id.backgroundImage);
		ImageView boxart = (ImageView)findViewById(R.id.boxart);
		ImageView achievementGamePic = (ImageView)findViewById(R.id.achievementGamePic);
		TextView achievementGamertag = (TextView)findViewById(R.id.achievementGametag);
		TextView achievementGameDescription = (TextView)findViewById(R.id.gameDescription);
		TextView achievementGamerscore = (TextView)findViewById(R.id.achievementGameGamerscore);
		ImageView achievementGameESRB = (ImageView)findViewById(R.id.achievementGameESRBRating);
		
		// Without a background image URL, the boxart is stretched across achievementGamePic at
		// screen width by 220. Otherwise the background image fills backgroundImage and
		// achievementGamePic is hidden.
		if (TextUtils.isEmpty(game.getBackgroundImageUrl())){
			achievementGamePic.setVisibility(View.VISIBLE);
			this.boxartLoader.loadIntoView(this.game.getBoxartImageUrl(), 99999, false, achievementGamePic, true, (int)AppUtils.getScreenWidthDp(getApplicationContext()), 220);
		}else{ 
			achievementGamePic.setVisibility(View.GONE);
			this.boxartLoader.loadIntoView(this.game.getBackgroundImageUrl(), 99999, false, backgroundImage, true, (int)AppUtils.getScreenWidthDp(getApplicationContext()), 220);
	}
		
		
		// The small boxart thumbnail is loaded at 100 by 200 in either case.
		this.boxartLoader.loadIntoView(this.game.getBoxartImageUrl(), 99999, false, boxart, false, 100, 200);
			
		// Shows earned over available gamerscore, for example "350/1000", or just "350" when no
		// available value is stored.
		achievementGamerscore.setText(this.game.getEarnedGamerscore()+ (TextUtils.isEmpty(this.game.getAvailableGamerscore()) ? "" : "/"+this.game.getAvailableGamerscore()));
		achievementGamertag.setText(this.gamertag.getGamertag());
		achievementGameDescription.setText(this.game.getDescription());
	}

    @Override
    protected void onResume() {
    	super.onResume();
    	populateList(false);
    	
    }
    
    @Override
    protected void onPause() {
    	// Captured before super.onPause so populateList can restore the same scroll position on
    	// the next rebuild.
    	listState = this.achievementListView.onSaveInstanceState();
    	
    	super.onPause();
    }
    
    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so the closing transition replaces the default one.
        overridePendingTransition(R.anim.animation_finish_enter, R.anim.animation_finish_leave);
    }
    
    /**
     * Asks UpdateAuthenticationKeyService for a manual, key-only refresh. messageHandler calls
     * this when the loader reports that the key needs refreshing.
     */
    public void startAuthKeyRefresh(){
		Intent service = new Intent(getApplicationContext(), UpdateAuthenticationKeyService.class);
		service.putExtra("INTENT_REFRESH_MANUAL", true);
		service.putExtra("INTENT_REFRESH_PEAK", false);
		service.putExtra("INTENT_REFRESH_KEY_ONLY", true);
		getApplicationContext().startService(service);
    }
    
	// Swipe-to-refresh callback
@Override
	public void onRefresh() {
	((TextView) findViewById(R.id.achievementErrorText)).setVisibility(View.GONE);
	// A swipe always forces a download, because manual is true and this skips the datastore's
	// refresh-needed check.
	RefreshTask refresh = new RefreshTask(Thread.currentThread(), getApplicationContext(), true);
		new Thread(refresh).start();
	}
    
    /**
     * Created while the activity is being constructed, so it is bound to the main thread's Looper.
     * RefreshTask and AchievementLoader can therefore post to it from their worker thread.
     */
    Handler messageHandler = new Handler() {
		
		@Override
		public void handleMessage(Message status) {
			Bundle data = status.getData();
			
			// Message.getData returns an empty Bundle when none was set, so the empty message from
			// RefreshTask lands in this first branch. A bundle holding only "P" matches no branch
			// and changes nothing.
			if (data == null || (!data.containsKey("P") 
					&& !data.containsKey("E")
					&& !data.containsKey("R")) 
			){
				populateList(false);
				// Reloads the game row before rebinding the header, so updated gamerscore and
				// image URLs are shown.
				game = dataStore.getGamertagGame(gamertag.getGamertagId(), gameId);
				bindGameHeader();
				swipeRefresh.setRefreshing(false);
			}else if (data.containsKey("E")){
				// Redraws from whatever data is stored, then reports the error and stops the
				// spinner.
				populateList(false);
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.dataConnectionError), Toast.LENGTH_LONG).show();
				AppUtils.appendLog(getApplicationContext(), "Data conntection error on retrieving achievements");
				swipeRefresh.setRefreshing(false);
		    }else if (data.containsKey("R")){
			    	// Stops the spinner without reloading the list. Refreshing the key does not
			    	// itself fetch achievements.
			    	AppUtils.appendLog(getApplicationContext(), "Achievements xbox live authentication key refreshed required");
					startAuthKeyRefresh();
					swipeRefresh.setRefreshing(false);
			    }
		}
			
	};
    
	/**
	 * Runs on a plain worker Thread. It reads the activity's gamertag, game and gameId directly.
	 */
	private class RefreshTask implements Runnable{
		
		Thread thread;
		Context context;
		boolean manual;
		
		public RefreshTask(Thread thread, Context context, boolean manual){
			this.thread = thread;
			this.context = context;
			this.manual = manual;
		}

		@Override
		public void run() {
			AchievementLoader loader = new AchievementLoader(context);
			
			try {
				
				boolean isExecuted = false;
				
				// When manual is false, the download runs only if the datastore says this game's
				// achievements need refreshing.
				if (manual || dataStore.isAchievementRefreshNeeded(gamertag.getGamertagId(), gameId)){
					
					AppUtils.appendLog(context, "Retrieving "+ game.getName() + " achievements for " + gamertag.getGamertag());
					
					// The loader receives messageHandler, so it can report back to the UI while it
					// loads.
					isExecuted = loader.load(gamertag.getGamertagId(), gameId, gamertag.getXuid(), game.getTitleId(), messageHandler, game.getLocale(), game.isXboxOne());
					
				}
				
				// The completion message is sent only when the loader ran and returned true. An
				// exception or a skipped load returns without sending it.
				if (!isExecuted)
					return;
			
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			messageHandler.sendEmptyMessage(-1);
		}
		
	}
    
    /**
     * Binds FriendDetails rows. An empty unlock text marks an entry as locked, and a non-empty one
     * marks it as unlocked.
     */
    private class AchievementAdapter extends ArrayAdapter<FriendDetails> {

		private List<FriendDetails> achievements;
		
		private Bitmap tickBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tick_icon);
		private Bitmap grayTickBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tick_icon_grayscale);
		
        public AchievementAdapter(Context context, int textViewResourceId, List<FriendDetails> items) {
                super(context, textViewResourceId, items);
                this.achievements = items;
        }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Reuses recycled row views. Every visibility below is therefore set explicitly on
			// both branches, so a row does not keep state from its previous position.
			View achievementView = convertView;
		    if (achievementView == null) {
		    	LayoutInflater vi = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		        achievementView = vi.inflate(R.layout.list_achievement_row, parent, false);
		    }
		    
		    View gap = achievementView.findViewById(R.id.gapAchievementRow);
		    // Only row 0 shows the gap view, and that view is handed to mainLayout.setGapView.
		    if (position == 0) {
		    	gap.setVisibility(View.VISIBLE);
		    	mainLayout.setGapView(gap);
		    }
		    else
		    	gap.setVisibility(View.GONE);
		    
		    FriendDetails achievement = achievements.get(position);
		    
		    if (achievement != null) {
		            ImageView achievementImage = (ImageView) achievementView.findViewById(R.id.achievementImage);
		            TextView achievementTitle = (TextView) achievementView.findViewById(R.id.achievementTitle);
		            TextView achievementDescription = (TextView) achievementView.findViewById(R.id.achievementDescription);
		            TextView achievementUnlockedDate = (TextView) achievementView.findViewById(R.id.achievementUnlockedTimestamp);
		            TextView achievementGamerscore = (TextView) achievementView.findViewById(R.id.achievementGamerscore);
		            ProgressBar progress = (ProgressBar) achievementView.findViewById(R.id.achievementProgress);
		            
		            ImageButton ytButton = (ImageButton) achievementView.findViewById(R.id.youtubeButton);

		            if(achievementImage != null) {
		            	// Locked: show the YouTube button and the locked icon. Progress appears
		            	// only when both target and current are above zero, so 3 of 10 shows a bar
		            	// and 0 of 10 hides it.
		            	if (TextUtils.isEmpty(achievement.getUnlockText())){
		            		ytButton.setVisibility(View.VISIBLE);
		            		achievementImage.setImageResource(R.drawable.achievementlocked);
		            		if (achievement.getProgressTarget() > 0 && achievement.getProgressCurrent() > 0)
		            			progress.setVisibility(View.VISIBLE);
		            		else progress.setVisibility(View.GONE);
		            	}else {

		            		try{
								achievementImage.setImageResource(R.drawable.unlock_achievement);
			            		ytButton.setVisibility(View.GONE);
			            		progress.setVisibility(View.GONE);
			            		//Set image from web for the unlocked achievement.
								Bitmap bmImg = achievementImageLoader.requestBitmap(achievement.getImageUrl(), 360, true, position, 65, 115);
			                    // requestBitmap can return null, in which case the unlocked
			                    // placeholder set above stays in place. Any exception also leaves
			                    // that placeholder.
			                    if(bmImg==null)
			                    	achievementImage.setImageResource(R.drawable.unlock_achievement);
			                    else
			                    	achievementImage.setImageBitmap(bmImg);
							}catch(Exception e){}
				
		            	
		            	}
					}
		        
		            
		            // Max and progress are set for every row, including rows whose bar is hidden.
		            progress.setMax(achievement.getProgressTarget());
	            	progress.setProgress(achievement.getProgressCurrent());
	            	
		            
		            achievementTitle.setText(achievement.getTitle());
		            achievementDescription.setText(achievement.getDescription());
		            achievementGamerscore.setText(achievement.getGamerscore()+"");
		            // For locked rows the unlock text is empty, so this field shows nothing.
		            achievementUnlockedDate.setText((achievement.getUnlockText()));
		            achievementUnlockedDate.setVisibility(View.VISIBLE);
		            // Builds the YouTube search query. For an Xbox One game "G" and achievement
		            // "T" it reads: Xbox One "achievement" G T.
		            ytButton.setTag("Xbox" + (game.isXboxOne() ? " One " : " ") + "\"achievement\" " + game.getName() + " " + achievement.getTitle());
		    
		    }

		    return achievementView;
	}
		
    }
}
