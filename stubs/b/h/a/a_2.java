// Stand-in for the shrunk AndroidX helper that gives a drawable or mipmap resource as a Bitmap.
package b.h.a;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class a_2 {
    public static Bitmap a(Context context, int id) {
        return BitmapFactory.decodeResource(context.getResources(), id);
    }
}
