/*
 * Checks profile pictures on the pager pages and CustomImageCache. A page shows the new-user icon,
 * a picture loaded from the URL in the profile, or drawn initials when there is no picture. The
 * cache keeps bitmaps in memory with a disk cache behind it, so an entry pushed out of memory is
 * still found by getBitmap until removeUrl deletes it.
 */
package dk.velberel.commonmodules.logincomponent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import dk.velberel.commonmodules.logincomponent.activities.LoginActivity;
import dk.velberel.commonmodules.logincomponent.api.CustomImageCache;
import dk.velberel.commonmodules.logincomponent.api.image.RoundedNetworkImageView;

import org.junit.Test;

public class ProfileImageTest extends LoginTestBase {

    private static RoundedNetworkImageView imageOf(LoginActivity activity, String name) {
        return page(activity, name).findViewById(R.id.pagerImageView);
    }

    @Test
    public void pagesShowPictureInitialsOrTheNewUserIcon() {
        storeUser("{\"Id\":11,\"Username\":\"anna\",\"Name\":\"Anna Marie Berg\",\"ProfileImageUrl\":\""
                + server.baseUrl() + "/images/anna.png\"}", "device-anna");
        storeUser(12, "bo", "Bo Holm", "device-bo");
        LoginActivity activity = launch(LoginType.LOGIN);
        // Moving to page 1 makes the pager create the pages on both sides of it, so the stored
        // users' pages exist as children.
        activity.viewPager.setCurrentItem(1);
        idle();

        ImageView newUser = imageOf(activity, activity.getString(R.string.quicklogin_label_name_login_newuser));
        assertEquals(R.drawable.user_representaton_icon, shadowOf(newUser.getDrawable()).getCreatedFromResId());

        RoundedNetworkImageView anna = imageOf(activity, "Anna Marie Berg");
        // The picture arrives through Volley, so it counts as loaded only once the view holds a
        // BitmapDrawable with a bitmap.
        waitUntil(() -> anna.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) anna.getDrawable()).getBitmap() != null);

        Canvas canvas = new Canvas();
        // Without a picture the view draws the initials as text; the first text drawn is the
        // initials of the name.
        imageOf(activity, "Bo Holm").draw(canvas);
        assertEquals("BH", shadowOf(canvas).getDrawnTextEvent(0).text);
    }

    @Test
    public void imageCacheFallsBackFromMemoryToDisk() {
        // The memory cache holds 8*8*4 = 256 bytes, exactly one 8x8 ARGB_8888 bitmap, so storing a
        // second one evicts the first; the disk cache gets 1 MB.
        CustomImageCache cache = new CustomImageCache(8 * 8 * 4, 1024 * 1024);
        cache.putBitmap("http://pictures/a.png", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        cache.putBitmap("http://pictures/b.png", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));

        assertNotNull(cache.mCache.get("http://pictures/b.png"));
        assertNull(cache.mCache.get("http://pictures/a.png"));
        // getBitmap falls back to disk when memory has no entry.
        assertNotNull(cache.getBitmap("http://pictures/a.png"));

        // After removeUrl, getBitmap finds the entry in neither cache.
        cache.removeUrl("http://pictures/a.png");
        assertNull(cache.getBitmap("http://pictures/a.png"));
    }
}
