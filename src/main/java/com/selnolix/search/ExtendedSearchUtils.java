/*
 * Holds the search category ids and the extra suggestion column names shared with the search
 * providers, and maps a category id to a localized label string and a result icon drawable id.
 * Both lookups are plain switches over the category constants, and ids without a mapping give an
 * empty label or an icon id of 0.
 */
package com.selnolix.search;

import android.content.Context;

import com.selnolix.sdk.R;

public class ExtendedSearchUtils {
    /**
     * The private constructor keeps the class to static members only.
     */
    private ExtendedSearchUtils() {};
    
    /**
     * Category ids passed to getCategoryLabel and getCategoryIconId; SEARCH_CATEGORY_NONE maps to
     * no label and no icon.
     */
    public static final int SEARCH_CATEGORY_NONE = 0;
    public static final int SEARCH_CATEGORY_CHANNELS = 1;
    public static final int SEARCH_CATEGORY_MUSIC = 2;
    public static final int SEARCH_CATEGORY_SOCIAL = 3;
    public static final int SEARCH_CATEGORY_TVSHOWS = 4;
    public static final int SEARCH_CATEGORY_USERS = 5;
    public static final int SEARCH_CATEGORY_APPS = 6;
    public static final int SEARCH_CATEGORY_GALLERY = 7;
    public static final int SEARCH_CATEGORY_MOVIES = 8;
    public static final int SEARCH_CATEGORY_VOD = 9;
    public static final int SEARCH_CATEGORY_WEB = 10;
    public static final int SEARCH_CATEGORY_RADIO = 11;
    public static final int SEARCH_CATEGORY_VIDEOWALL = 12;
    public static final int SEARCH_CATEGORY_UNRECOGNIZED_VIDEO = 13;

    public static final String EXTRA_SEARCH_AUTHORITIES_ARRAY = "search_authorities_array";
    
    /**
     * Names of virtual columns that SuggestionCursor appends to each row: one that always reads 1,
     * the category label, and the category icon resource id as decimal text.
     */
    public static final String SUGGEST_COLUMN_COMIGO_SEARCH = "suggest_comigo_search";	
    public static final String SUGGEST_COLUMN_CATEGORY_NAME = "suggest_category_name";
	public static final String SUGGEST_COLUMN_CATEGORY_ICON_ID = "suggest_category_icon_id";

    /**
     * Resolves the label through the context's resources, so the result follows the current
     * locale. SEARCH_CATEGORY_NONE and ids without a case return the empty string set before the
     * switch, never null.
     */
    public static String getCategoryLabel(Context context, int categoryId) {
        String catLabel = new String();
        switch (categoryId) {
            case SEARCH_CATEGORY_CHANNELS: {
                catLabel = context.getResources().getString(R.string.search_category_channels);
                break;
            }

            case SEARCH_CATEGORY_MUSIC:
                catLabel = context.getResources().getString(R.string.search_category_music);
                break;
            case SEARCH_CATEGORY_SOCIAL:
                catLabel = context.getResources().getString(R.string.search_category_social);
                break;
            case SEARCH_CATEGORY_TVSHOWS:
                catLabel = context.getResources().getString(R.string.search_category_tvshows);
                break;
            case SEARCH_CATEGORY_USERS:
                catLabel = context.getResources().getString(R.string.search_category_users);
                break;
            case SEARCH_CATEGORY_APPS:
                catLabel = context.getResources().getString(R.string.search_category_apps);
                break;
                
            case SEARCH_CATEGORY_GALLERY:
                catLabel = context.getResources().getString(R.string.search_category_gallery);
                break;
    
            case SEARCH_CATEGORY_MOVIES:
                catLabel = context.getResources().getString(R.string.search_category_movies);
                break;
    
            case SEARCH_CATEGORY_VOD:
                catLabel = context.getResources().getString(R.string.search_category_vod);
                break;
                
            case SEARCH_CATEGORY_WEB:
                catLabel = context.getResources().getString(R.string.search_category_web);
                break;
                
            case SEARCH_CATEGORY_RADIO: 
                catLabel =context.getResources().getString(R.string.search_category_radio);
                break;
    
            case SEARCH_CATEGORY_VIDEOWALL: 
                catLabel = context.getResources().getString(R.string.search_category_videowall);
                break;
        
            // The unrecognized-video category uses the search_category_local string resource.
            case SEARCH_CATEGORY_UNRECOGNIZED_VIDEO: 
                catLabel = context.getResources().getString(R.string.search_category_local);
                break;
        
            // Leaves the empty label in place, which makes callers such as buildCategoryName fall
            // back to their own name.
            case SEARCH_CATEGORY_NONE:
            default:
                break;
        };
    
        return catLabel;    
    }
        
    /**
     * Returns 0 for SEARCH_CATEGORY_NONE, SEARCH_CATEGORY_VIDEOWALL,
     * SEARCH_CATEGORY_UNRECOGNIZED_VIDEO and any other id without a case. A caller therefore gets
     * 0 instead of a drawable id for these.
     */
    public static int getCategoryIconId(int categoryId) {
        int iconId = 0;
        switch (categoryId) {
            case SEARCH_CATEGORY_CHANNELS:
                iconId = R.drawable.search_result_icon_channels;
                break;
                
            case SEARCH_CATEGORY_MUSIC:
                iconId = R.drawable.search_result_icon_music;
                break;
                
            case SEARCH_CATEGORY_WEB:
                iconId = R.drawable.search_result_icon_web;
                break;
                
            case SEARCH_CATEGORY_SOCIAL:
                iconId = R.drawable.search_result_icon_social;
                break;
                
            case SEARCH_CATEGORY_TVSHOWS:
                iconId = R.drawable.search_result_icon_tvshows;
                break;
                
            case SEARCH_CATEGORY_USERS:
                iconId = R.drawable.search_result_icon_users;
                break;
                
            case SEARCH_CATEGORY_GALLERY:
                iconId = R.drawable.search_result_icon_gallery;
                break;
                
            case SEARCH_CATEGORY_MOVIES:
                iconId = R.drawable.search_result_icon_movies;
                break;
                
            case SEARCH_CATEGORY_VOD:
                iconId = R.drawable.search_result_icon_vod;
                break;
                
            case SEARCH_CATEGORY_RADIO:
                iconId = R.drawable.search_result_icon_radio;
                break;
                
            case SEARCH_CATEGORY_APPS:
                iconId = R.drawable.search_result_icon_apps;
                break;
        }
        
        return iconId;
    }
    
}
