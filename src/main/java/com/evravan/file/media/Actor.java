/*
 * Models one cast member with name, character name, id and thumbnail, built from a JSON array
 * string or from a Parcel, and rendered into a comma-joined label. parseActorsFromJsonArrayString
 * fills instances through the four-argument constructor. writeToParcel and the Parcel constructor
 * must keep the same field order so CREATOR can rebuild an instance.
 */
package com.evravan.file.media;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Actor implements Parcelable {
	/**
	 * Returns null rather than an empty array when the input is empty, is not valid JSON, or holds
	 * no objects. If a JSONException hits partway, the actors parsed before it are still returned,
	 * and a missing key leaves that field null. Example: [{"name":"A"},{"name":"B","c_name":"X"}]
	 * yields two actors, the second with character name X.
	 */
	public static Actor[] parseActorsFromJsonArrayString(String jsonArray) {
		Actor[] ret = null;
		List<Actor> list = new ArrayList<Actor>();
		if (!TextUtils.isEmpty(jsonArray)) {
			try {
				JSONArray jsonArr = new JSONArray(jsonArray);
				for (int i = 0; i < jsonArr.length(); i++) {
					JSONObject obj = jsonArr.getJSONObject(i);
					String name = null;
					if (obj.has("name")) {
						name = obj.getString("name");
					}
					String thumb = null;
					if (obj.has("thumbnail")) {
						thumb = obj.getString("thumbnail");
					}

					String id = null;
					if (obj.has("id")) {
						id = obj.getString("id");
					}
					String c_name = null;
					if (obj.has("c_name")) {
						c_name = obj.getString("c_name");
					}
					// Argument order is name, id, thumbnail, character name, so "c_name" lands in
					// characterName.
					list.add(new Actor(name, id, thumb, c_name));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		int size = list.size();
		if (size > 0) {
			ret = new Actor[size];
			list.toArray(ret);
		}
		return ret;
	}

	/**
	 * Skips null entries and puts ", " only between names actually added; e.g. prompt "Cast:" with
	 * [A, null, B] gives "Cast: A, B". With no non-null entries the result is just the prompt
	 * followed by a space.
	 */
	public static String joinActorArrayToString(String prompt, Actor[] actors) {
		StringBuilder actorsTitle = new StringBuilder();
		actorsTitle.append(prompt + " ");
		boolean first = true;
		for (int i = 0; i < actors.length; i++) {
			if (actors[i] != null) {
				if (!first) {
					actorsTitle.append(", ");
				}
				actorsTitle.append(actors[i].getName());
				first = false;
			}
		}
		return actorsTitle.toString();
	}

	private String characterName, name, id, thumbUrl;

	public Actor() {

	}

	/**
	 * Reads in the exact order writeToParcel writes: name, characterName, id, thumbUrl.
	 */
	public Actor(Parcel in) {
		this.name = in.readString();
		this.characterName = in.readString();
		this.id = in.readString();
		this.thumbUrl = in.readString();
	}

	public Actor(String name, String id, String thumbnail, String characterName) {
		this.name = name;
		this.characterName = characterName;
		this.id = id;
		this.thumbUrl = thumbnail;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getCharacterName() {
		return characterName;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getThumbnail() {
		return thumbUrl;
	}

	public void setCharacterName(String characterName) {
		this.characterName = characterName;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbUrl = thumbnail;
	}

	@Override
	public String toString() {
		return "[name: " + name + ", id: " + id + "]";
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(characterName);
		dest.writeString(id);
		dest.writeString(thumbUrl);
	}

	public static final Parcelable.Creator<Actor> CREATOR = new Parcelable.Creator<Actor>() {
		@Override
		public Actor createFromParcel(Parcel source) {
			return new Actor(source);
		}

		@Override
		public Actor[] newArray(int size) {
			return new Actor[size];
		}
	};
}
