/*
 * Renders a string as a black-and-white QR code bitmap. ZXing encodes the UTF-8 text into a bit
 * matrix at the requested size, trimMatrix crops it to the enclosing rectangle of set bits,
 * removing the quiet-zone margin, and each cell of the cropped matrix becomes one opaque pixel, so
 * the bitmap's final size can be smaller than width by height.
 */
package app.qrcode;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

public class QrCodeEncoder {

    public static Bitmap encodeQrCode(String targetString, int width, int height) throws WriterException {
        Map<EncodeHintType, String> hintsType = new HashMap<>();
        hintsType.put(EncodeHintType.CHARACTER_SET, "utf-8");
        BitMatrix bitMatrix = new QRCodeWriter().encode(targetString, BarcodeFormat.QR_CODE, width, height, hintsType);

        bitMatrix = trimMatrix(bitMatrix);

        int codeWidth = bitMatrix.getWidth();
        int codeHeight = bitMatrix.getHeight();
        // Row-major buffer: for a 25-wide code, cell (3, 2) lands at index 2 * 25 + 3 = 53.
        int[] pixels = new int[codeWidth * codeHeight];
        for (int y = 0; y < codeHeight; y++) {
            for (int x = 0; x < codeWidth; x++) {
                if (bitMatrix.get(x, y)) {
                    pixels[y * codeWidth + x] = Color.BLACK;
                } else {
                    pixels[y * codeWidth + x] = Color.WHITE;
                }
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(codeWidth, codeHeight, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, codeWidth, 0, 0, codeWidth, codeHeight);
        return bitmap;
    }

    private static BitMatrix trimMatrix(BitMatrix matrix) {
        // The enclosing rectangle is {left, top, width, height} of the set bits; cells are copied
        // from that offset to the new matrix's origin.
        int[] trim = matrix.getEnclosingRectangle();
        int width = 1 + trim[2];
        int height = 1 + trim[3];
        BitMatrix newMatrix = new BitMatrix(width, height);
        newMatrix.clear();
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                if (matrix.get(trim[0] + x, trim[1] + y)) {
                    newMatrix.set(x, y);
                }
            }
        }
        return newMatrix;
    }
}
