/*
 * Supplies the friends widget's RemoteViewsFactory, creating a new FriendsWidgetFactory from the
 * application context and the request intent on each bind.
 */
package com.fentavik.xboxlivefriends.services;

import android.content.Intent;
import android.widget.RemoteViewsService;

import com.fentavik.xboxlivefriends.e.FriendsWidgetFactory;

public class UpdateFriendsWidgetService extends RemoteViewsService {
    
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new FriendsWidgetFactory(this.getApplicationContext(), intent);
	}

}
