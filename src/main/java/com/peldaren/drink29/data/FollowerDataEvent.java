package com.peldaren.drink29.data;

import org.json.JSONArray;

/**
 * Follower company data with the list position it belongs to.
 */
public class FollowerDataEvent {

	public int positionFollower;
	public JSONArray followerCompanyData;

	public FollowerDataEvent(int position, JSONArray followerCompanyData) {
		this.positionFollower = position;
		this.followerCompanyData = followerCompanyData;
	}

}
