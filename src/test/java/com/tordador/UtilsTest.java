package com.tordador;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tordador.ui.WeexApplication;
import com.tordador.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;

/** Rules of the helpers the page jobs rest on, where no job test reaches them. */
public class UtilsTest extends AppTest {

    /** The upload test scales big images down; one within the limit is copied at its own size. */
    @Test
    public void compressedCopyNeverGrows() throws IOException {
        File photo = new File(WeexApplication.saveImagesFilePath, "IMG_small.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(150, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String copy = Utils.Bitmap2StrByBase64("file:" + photo, "0", true, 500, 200);
        Bitmap got = BitmapFactory.decodeFile(copy.substring("file:".length()));
        assertEquals(150, got.getWidth());
        assertEquals(300, got.getHeight());
    }
}
