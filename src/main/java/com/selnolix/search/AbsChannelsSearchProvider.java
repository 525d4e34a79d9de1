/*
 * Supplies the channel settings for the shared search provider: it matches text in the name column
 * of the channels content URI, maps id, name and thumbnail to suggestion columns, and adds no join
 * columns or extra intent data.
 */
package com.selnolix.search;

import android.net.Uri;

import com.evravan.provider.wrapper.ChannelsWrapper;

public abstract class AbsChannelsSearchProvider extends AbstractSearchProvider {
    @Override
    protected Uri getContentUri() {
        return ChannelsWrapper.CONTENT_URI;
    }
    
    @Override
    protected String[] getSearchColumnNames() {
        return new String[] { "name" };
    }
    
    @Override
    protected String[] getJoinProjection() {
        return null;
    }
    
    @Override
    protected String getIdColumnName() {
        return "id";
    }
    
    @Override
    protected String getTextColumnName() {
        return "name";
    }
    
    @Override
    protected String getThumbnailColumnName() {
        return "thumbnail";
    }
    
    @Override
    protected String getExtraIntentData() {
        return null;
    }
}
