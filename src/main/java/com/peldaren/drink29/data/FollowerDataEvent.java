package com.peldaren.drink29.data;

import org.json.JSONArray;

/**
 * Follower company data, or without it the id of the company to fetch.
 */
public class FollowerDataEvent {

	public int companyID;
	public JSONArray followerCompanyData;

	public FollowerDataEvent(int companyID, JSONArray followerCompanyData) {
		this.companyID = companyID;
		this.followerCompanyData = followerCompanyData;
	}

}
