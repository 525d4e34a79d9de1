package com.selnolix.users.utils;

import static com.evravan.provider.wrapper.StandInCloud.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.evravan.cloud.standin.UsersServiceStandIn;
import com.evravan.provider.wrapper.StandInCloud;
import com.evravan.provider.wrapper.UsersWrapper;
import com.evravan.util.ImageDownloaderBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UsersAdapterTest {

    @Test
    public void theProvidersUsersAreListedWithTheirAvatarsAndTheNewUserItemLast() throws Exception {
        StandInCloud.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UsersServiceStandIn service = new UsersServiceStandIn(activity);
        int omer = service.addRegularUser("omer01", "Omer", "Tal");
        int dana = service.addRegularUser("dana01", "Dana", "Levi");
        File picture = new File(activity.getCacheDir(), "dana.png");
        Bitmap red = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContentValues values = new ContentValues();
        values.put("picture", Uri.fromFile(picture).toString());
        activity.getContentResolver().update(UsersWrapper.CONTENT_URI, values, "id = ?", new String[] {String.valueOf(dana)});

        UsersAdapter adapter = new UsersAdapter(activity, android.R.layout.simple_list_item_1, R.drawable.placeholder_user,
                false, (UsersAdapter.ProgressCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[] {UsersAdapter.ProgressCallbacks.class}, (proxy, method, args) -> null));
        adapter.startCursor();
        settle(() -> adapter.getCount() == 3);
        assertEquals(dana, adapter.getItemId(0));
        assertEquals(omer, adapter.getItemId(1));

        ListView parent = new ListView(activity);
        TextView first = (TextView) adapter.getView(0, null, parent);
        assertEquals("Dana", first.getText().toString());
        settle(() -> !(first.getCompoundDrawables()[0] instanceof ImageDownloaderBinder.DownloadedDrawable));
        assertEquals(Color.RED, ((BitmapDrawable) first.getCompoundDrawables()[0]).getBitmap().getPixel(5, 5));

        TextView last = (TextView) adapter.getView(2, null, parent);
        assertEquals(activity.getString(R.string.label_new_user), last.getText().toString());
        Drawable newUser = last.getCompoundDrawables()[0];
        assertNotNull(newUser);
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.user_list_item_image_width), newUser.getBounds().width());

        service.addRegularUser("noa01", "Noa", "");
        settle(() -> adapter.getCount() == 4);
        adapter.stopCursor();
    }
}
