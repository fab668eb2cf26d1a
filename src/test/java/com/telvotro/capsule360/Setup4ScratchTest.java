package com.telvotro.capsule360;

import android.graphics.Bitmap;
import android.view.View;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class Setup4ScratchTest {
    void shot(AppDriver app, String f) throws Exception {
        View root = app.activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(f)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }
    @Test
    public void look() throws Exception {
        AppDriver app = new AppDriver().start();
        app.connect('P', 'T');
        shot(app, "/tmp/s4/result.png");
        app.click(R.id.btn_manual_setup);
        View page = (View) app.text("PAN + TILT").getParent();
        app.click(page.findViewById(R.id.slot1));
        shot(app, "/tmp/s4/manual.png");
        app.click(R.id.btn_auto_setup);
        app.click(R.id.btn_connect);
        app.idle(1000);
        shot(app, "/tmp/s4/menu.png");
    }
}
