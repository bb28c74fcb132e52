package com.bralelio;

import android.util.Log;

import com.bralelio.util.JsonObjectWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Metadata for Entities, such as time of last modification */
public class BralelioMetadata {
	private static final String LOG_TAG = "BralelioMetadata";
	
	public static final String ENTITY_KEY = "_kmd";

	public static final String FIELD_NAME = "_kmd";
	public static final String ACL = "_acl";
	private static final String CREATOR = "creator";
	private static final String LAST_MODIFIED = "lmt";
	private static final String GLOBAL_WRITE = "gw";
	private static final String GLOBAL_READ = "gr";
	private static final String WRITERS = "w";
	private static final String READERS = "r";

	private KCSClient client;
	private String lastModifiedTime;
	private String creatorId;
	private List<String> usersWithReadAccess;
	private List<String> usersWithWriteAccess;
	private Boolean globallyReadable;
	private Boolean globallyWritable;

	/**
	 * Set up a new BralelioMetadata object. Almost always instantiated by an Entity.
	 * @param usersWithReadAccess @param usersWithWriteAccess @param globallyReadable @param
	 *            globallyWritable @param client
	 */
	public BralelioMetadata(List<String> usersWithReadAccess,
			List<String> usersWithWriteAccess, Boolean globallyReadable,
			Boolean globallyWritable, KCSClient client) {
		// The read list is kept even when there is no active user; the write list is stored only
		// when both it and an active user id are present, and otherwise stays null.
		this.usersWithReadAccess = usersWithReadAccess;

		String activeUserId = null;
		if (client.getActiveUser() != null)
			activeUserId = client.getActiveUser().getId();
		// make sure the active user keeps access to the object
		if (usersWithWriteAccess != null && activeUserId != null) {
			this.usersWithWriteAccess = usersWithWriteAccess;
			if (!this.usersWithWriteAccess.contains(activeUserId))
				this.usersWithWriteAccess.add(activeUserId);
		}
		if (usersWithReadAccess != null && activeUserId != null) {
			this.usersWithReadAccess = usersWithReadAccess;
			if (!this.usersWithReadAccess.contains(activeUserId))
				this.usersWithReadAccess.add(activeUserId);
		}
        this.globallyReadable = globallyReadable;
		this.globallyWritable = globallyWritable;

		this.client = client;
	}

    protected BralelioMetadata(KCSClient client, HashMap<String, Object> fields) {
		this.client = client;
		try {
			// The ACL is parsed only when the _kmd key is present; a map that holds _acl but not
			// _kmd leaves creator, readers and writers null.
			if (fields.containsKey(FIELD_NAME)) {
				Object kmdobj = fields.get(FIELD_NAME);
				// an entity that came through load or save holds its metadata as a Map
				if (kmdobj instanceof Map) kmdobj = new JSONObject((Map<?, ?>) kmdobj);
				if (kmdobj != null && kmdobj instanceof JSONObject){
					JSONObject jo = (JSONObject) kmdobj;
					lastModifiedTime = jo.has(LAST_MODIFIED) ? jo.getString(LAST_MODIFIED) : null;
				}
				
				if (fields.containsKey(BralelioMetadata.ACL)) {
					Object aclobj = fields.get(ACL);
					if (aclobj instanceof Map) aclobj = new JSONObject((Map<?, ?>) aclobj);
					if (aclobj != null && aclobj instanceof JSONObject){
						JSONObject ja = (JSONObject)aclobj;
						creatorId = ja.has(CREATOR) ? ja.getString(CREATOR) : null;
						
						// users with write or read access are expected to be represented as an array
						if(ja.has(WRITERS) && ja.getJSONArray(WRITERS) != null){
							JSONArray writing = ja.getJSONArray(WRITERS);
							usersWithWriteAccess = new ArrayList<String>();
							for(int i=0; i<writing.length(); i++){
								usersWithWriteAccess.add(writing.getString(i));
							}
						}
						if(ja.has(READERS) && ja.getJSONArray(READERS) != null){
							JSONArray reading = ja.getJSONArray(READERS);
							usersWithReadAccess = new ArrayList<String>();
							for(int i=0; i<reading.length(); i++){
								usersWithReadAccess.add(reading.getString(i));
							}
						}
						
						// read/write globally is stored as a Boolean
						if(ja.has(GLOBAL_READ))
							globallyReadable = ja.getBoolean(GLOBAL_READ);
						if(ja.has(GLOBAL_WRITE))
							globallyWritable = ja.getBoolean(GLOBAL_WRITE);
					}
				}
			}
		} catch (JSONException jse) {
			StringBuffer msgb = new StringBuffer();
			for (Map.Entry<String, Object> e : fields.entrySet() ) {
				msgb.append(" " + e.getKey() + ": " + e.getValue());
			}

			Log.e(LOG_TAG, "Failed to construct metadata from map. Map data: " + msgb.toString(), jse);
		}
	}

	/**
	 * @return True if the active user has permission to write this object
	 */
	public boolean hasWriteAccess() {
		// if the active user is the creator or he has write access, return true
		if (client.getActiveUser() == null) return false;
		String activeUserId = (String)client.getActiveUser().getAttribute(BralelioUser.ID_ATTR);
		// Global write permission is not considered; only the creator and the explicit writer list
		// grant access.
		return activeUserId.equals(creatorId) || (usersWithWriteAccess != null && usersWithWriteAccess.contains(activeUserId)); 
	}

	/**
	 * @return time of last modification
	 */
	public String getLastModifiedTime() {
		return lastModifiedTime;
	}

	/**
	 * @return User id of creator of the object this metadata describes
	 */
	public String getCreatorId() {
		return creatorId;
	}

	/**
	 * @return Array of user ids who have permission to read the object this metadata describes
	 */
	public List<String> getUsersWithReadAccess() {
		return usersWithReadAccess;
	}

    /**
     * sets the users who should be allowed read access to this object
     * @param usersWithReadAccess
     */
	public void setUsersWithReadAccess(List<String> usersWithReadAccess) {
		this.usersWithReadAccess = usersWithReadAccess;
	}

	/**
	 * @return Array of user ids who have permission to override the object this metadata
	 *         describes
	 */
	public List<String> getUsersWithWriteAccess() {
		return usersWithWriteAccess;
	}

    /**
     * Sets the users who should be allowed write access to this object
     * @param usersWithWriteAccess
     */
	public void setUsersWithWriteAccess(List<String> usersWithWriteAccess) {
		this.usersWithWriteAccess = usersWithWriteAccess;
	}

	/**
	 * @return True if the object this metadata describes is globally readable, false otherwise
	 */
	public Boolean isGloballyReadable() {
		return globallyReadable;
	}

	/**
	 * @return True if the object this metadata describes is globally writable, false otherwise
	 */
	public Boolean isGloballyWritable() {
		return globallyWritable;
	}



	/**
	 * @return True if the object this metadata describes is globally readable, false otherwise
	 */
	public Boolean getGloballyReadable() {
		return globallyReadable;
	}

	/**
	 * @return True if the object this metadata describes is globally writable, false otherwise
	 */
	public Boolean getGloballyWritable() {
		return globallyWritable;
	}

    /**
     * Should the object be globally writable
     * @param globallyWritable
     */
	public void setGloballyWritable(boolean globallyWritable) {
		this.globallyWritable = globallyWritable;
	}

	/**
	 * Should the object be globally readable
	 * @param globallyReadable
	 */
	public void setGloballyReadable(boolean globallyReadable) {
		this.globallyReadable = globallyReadable;
	}
	
    public JSONObject getSerializableJson() {
    	JsonObjectWrapper acl = new JsonObjectWrapper(); 
		// Empty or null lists are left out, so an empty list is not serialized as an empty array.
		if(usersWithReadAccess != null && usersWithReadAccess.size() > 0){
			JSONArray readers = new JSONArray();
			for(String reader : usersWithReadAccess){
				readers.put(reader);
			}
			acl.put(READERS, readers);
		}
		if(usersWithWriteAccess != null && usersWithWriteAccess.size() > 0){
			JSONArray writers = new JSONArray();
			for(String writer : usersWithWriteAccess){
				writers.put(writer);
			}
			acl.put(WRITERS, writers);
		}

		if(globallyReadable != null)
			acl.put(GLOBAL_READ, globallyReadable);
		if(globallyWritable != null)
			acl.put(GLOBAL_WRITE, globallyWritable);
		// Returns only the ACL contents; neither _kmd nor the last modified time is included.
		return acl;
	}
	
}
