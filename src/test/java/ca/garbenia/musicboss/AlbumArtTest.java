/*
 * Tests album art from MainService to the watch and the PngEncoder it relies on. setUp saves one
 * flat-coloured bitmap as the current art, sends the begin-message broadcast and lets two seconds
 * of main-looper time run. Each test then plays the watch's side through the helpers from
 * WatchAppTest and TestHost and reads back what the phone sent. chunks() gathers the key-153
 * payloads for reassembly. roundTrip encodes pixels with PngEncoder and checks the colour type and
 * an exact decode.
 */
package ca.garbenia.musicboss;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.PebbleAppStandIn;

import static android.os.Looper.getMainLooper;
import static ca.garbenia.musicboss.WatchAppTest.MB;
import static ca.garbenia.musicboss.WatchAppTest.cmd;
import static ca.garbenia.musicboss.TestHost.lastSent;
import static ca.garbenia.musicboss.TestHost.sentWith;
import static ca.garbenia.musicboss.WatchAppTest.watch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Album art from MainService to the watch, and the PngEncoder it uses. Real pixels need
 * Robolectric's native graphics.
 */
@RunWith( RobolectricTestRunner.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
public class AlbumArtTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
        app = RuntimeEnvironment.getApplication();
        Robolectric.buildService( MainService.class ).create();
        watch( app, MB, cmd( 99 ) ); // no image transfer left over
        // A single colour, rgb(200, 30, 40), is used so the expected dominant colour and the
        // quantized pixels are known in advance.
        Bitmap art = Bitmap.createBitmap( 300, 200, Bitmap.Config.ARGB_8888 );
        art.eraseColor( Color.rgb( 200, 30, 40 ) );
        FileIOService.saveBitmapToSDCard( app, art );
        app.sendBroadcast( new Intent( "ca.garbenia.musicboss.SEND_BEGIN_APPMSG" ) );
        // idleFor advances the looper's clock and runs delayed tasks; plain idle() would run only
        // the tasks already due.
        shadowOf( getMainLooper() ).idleFor( Duration.ofSeconds( 2 ) );
    }

    /**
     * Returns the byte payload of key 153 from each message that carries it, in the order sentWith
     * lists them.
     */
    private List<byte[]> chunks() throws Exception {
        List<byte[]> chunks = new ArrayList<byte[]>();
        for ( PebbleAppStandIn.Message m : sentWith( 153 ) ) {
            chunks.add( m.getDictionary().getBytes( 153 ) );
        }
        return chunks;
    }

    // The begin message gives the size and the dominant colour goes out; once the watch asks (96,
    // buffer 64) the PNG follows in 56-byte chunks, one per ACK, then the end; it decodes to the
    // watch's 144x102, every channel on the Pebble's four levels.
    @Test
    public void albumArtSentInChunksAsAcksArrive() throws Exception {
        // The size announced in the begin message is read before the request so it can be checked
        // against the reassembled bytes.
        long size = lastSent( 154 ).getUnsignedIntegerAsLong( 154 );
        // getInteger returns a signed value, so the mask gives its unsigned 32-bit form.
        // 0xFFAA0000 is rgb(200, 30, 40) with each channel on the levels 0, 85, 170, 255: 200 goes
        // to 170 (0xAA), 30 and 40 go to 0, and alpha is 0xFF.
        assertEquals( 0xFFAA0000L, ( long ) lastSent( 97 ).getInteger( 97 ) & 0xFFFFFFFFL );
        watch( app, MB, cmd( 96, 112, 64 ) );
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        List<byte[]> chunks = chunks();
        for ( int i = 0; i < chunks.size(); i++ ) {
            // Every chunk except the last must be exactly 56 bytes.
            assertTrue( chunks.get( i ).length == 56 || i == chunks.size() - 1 );
            png.write( chunks.get( i ) );
        }
        assertEquals( size, png.size() );
        assertEquals( 1985L, ( long ) lastSent( 155 ).getUnsignedIntegerAsLong( 155 ) );

        Bitmap b = BitmapFactory.decodeByteArray( png.toByteArray(), 0, png.size() );
        assertEquals( 144, b.getWidth() );
        assertEquals( 102, b.getHeight() );
        int[] pixels = new int[ 144 * 102 ];
        b.getPixels( pixels, 0, 144, 0, 0, 144, 102 );
        for ( int p : pixels ) {
            for ( int shift = 0; shift < 24; shift += 8 ) {
                // Shifts 0, 8 and 16 cover blue, green and red, but not alpha. A remainder of 0
                // mod 85 leaves only the values 0, 85, 170 and 255.
                assertEquals( 0, ( ( p >> shift ) & 0xFF ) % 85 );
            }
        }
    }

    // A NACKed chunk is resent three times, then the transfer is cancelled with no end message.
    @Test
    public void nackedChunkResentThreeTimesThenCancelled() throws Exception {
        PebbleAppStandIn.setWatch( false, 3, 12, 0, "v3.12.0" );
        watch( app, MB, cmd( 96, 112, 64 ) );
        List<byte[]> chunks = chunks();
        // Four sends of the same bytes: the first chunk, then three resends of it, and nothing
        // after.
        assertEquals( 4, chunks.size() );
        for ( byte[] c : chunks ) {
            assertArrayEquals( chunks.get( 0 ), c );
        }
        // A cancelled transfer sends no key-155 message at all.
        assertNull( lastSent( 155 ) );
    }

    private static void roundTrip( int[] pixels, int width, boolean alpha, int colourType ) {
        // The height is pixels.length / width, so each test array must be a whole number of rows.
        Bitmap in = Bitmap.createBitmap( pixels, width, pixels.length / width, Bitmap.Config.ARGB_8888 );
        byte[] png = new PngEncoder( in, alpha, 0, 9 ).pngEncode();
        // Byte 25 of the PNG is the IHDR colour type: 8 signature bytes, 4 length bytes, 4 type
        // bytes, width at 16–19, height at 20–23 and bit depth at 24.
        assertEquals( colourType, png[ 25 ] );
        Bitmap out = BitmapFactory.decodeByteArray( png, 0, png.length );
        int[] back = new int[ pixels.length ];
        out.getPixels( back, 0, width, 0, 0, width, pixels.length / width );
        // Exact equality needs lossless output, including alpha when it is encoded.
        assertTrue( Arrays.equals( pixels, back ) );
    }

    // PngEncoder's palette (up to 256 colours), truecolour and alpha output decode to the same pixels.
    @Test
    public void pngEncoderOutputDecodesToSamePixels() {
        int[] few = new int[ 35 ];
        // All 400 colours are distinct, because i / 2 pairs 2k with 2k+1 and those differ in i %
        // 256. That is more than 256, so the palette is dropped and truecolour (type 2) is used.
        int[] many = new int[ 400 ];
        int[] withAlpha = new int[ 36 ];
        for ( int i = 0; i < many.length; i++ ) {
            many[ i ] = Color.rgb( i % 256, i / 2, 255 - i % 200 );
        }
        for ( int i = 0; i < few.length; i++ ) {
            few[ i ] = new int[] { Color.RED, Color.BLUE, 0xFF55AA00, Color.WHITE }[ i % 4 ];
            // Every third pixel is 0, which is fully transparent. The loop runs 35 times, so
            // withAlpha[35] also stays 0, and i * 7 reaches at most 238, inside many.
            withAlpha[ i ] = i % 3 == 0 ? 0 : many[ i * 7 ];
        }
        // Thirty-five pixels of four colours give 5 rows of 7, well under 256 colours, so a
        // palette PNG (type 3) is expected.
        roundTrip( few, 7, false, 3 );
        roundTrip( many, 20, false, 2 );
        roundTrip( withAlpha, 6, true, 6 );
    }
}
