package com.telvotro.capsule360;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScratchBasic5Test {
    static void shot(AppDriver app, String name) throws Exception {
        View root = app.activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("/tmp/basic5-" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== " + name + " screen=" + app.screen());
        texts(root);
    }
    static void texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup) { ViewGroup g = (ViewGroup) view; for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i)); }
    }
    @Test
    public void explore() throws Exception {
        AppDriver app = new AppDriver();
        app.toMenu('P', 'T');
        ShadowLog.stream = System.out;
        app.click(R.id.include_item1);
        shot(app, "mode");
        app.click(app.activity.findViewById(R.id.module_special1));
        shot(app, "settings");
        app.click(R.id.btn_save);
        shot(app, "mode2");
        app.click(R.id.btn_start);
        app.idle(1500);
        shot(app, "status");
        app.idle(5000);
        shot(app, "status2");
        System.out.println("toast " + ShadowToast.getTextOfLatestToast());
        System.out.println("P " + app.device('P').received);
        System.out.println("T " + app.device('T').received);
    }
}
