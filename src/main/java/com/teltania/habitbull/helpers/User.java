/*
 * Holds a user's identifier as a UUID that is set at construction and can be replaced through the
 * setter.
 */
package com.teltania.habitbull.helpers;

import java.util.UUID;

public class User 
{
	public final static String GUID_NOT_ASSIGNED = "DAA41D19-05C2-4CB0-90CD-6AB864851992";
	private UUID GUID;
	
	public User(UUID GUIDUser)
	{
		GUID = GUIDUser;
	}
	public UUID getGUID()
	{
		return GUID;
	}
	public void setGUID(UUID GUIDUser)
	{
		GUID = GUIDUser;
	}
}
