package ca.garbenia.musicboss;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Encodes a Bitmap as a whole PNG file. Without alpha, an image of at most 256 colours is written
 * as a palette PNG (colour type 3, 8-bit indices); otherwise truecolour (type 2), or truecolour
 * with alpha (type 6) when encodeAlpha is set. Every row uses filter 0 ('none'), the only filter
 * implemented, whatever whichFilter asks for.
 */
public class PngEncoder {
    private final Bitmap image;
    private final boolean encodeAlpha;
    private final int compLevel;

    public PngEncoder( Bitmap image, boolean encodeAlpha, int whichFilter, int compLevel ) {
        this.image = image;
        this.encodeAlpha = encodeAlpha;
        this.compLevel = compLevel;
    }

    public byte[] pngEncode() {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[ width * height ];
        image.getPixels( pixels, 0, width, 0, 0, width, height );

        // Palette index of each colour, in order of first appearance; null when not a palette PNG.
        HashMap<Integer, Integer> palette = null;
        ByteArrayOutputStream plte = new ByteArrayOutputStream();
        if ( !encodeAlpha ) {
            palette = new HashMap<Integer, Integer>();
            for ( int p : pixels ) {
                int rgb = p & 0xFFFFFF;
                if ( !palette.containsKey( rgb ) ) {
                    if ( palette.size() == 256 ) {
                        palette = null;
                        break;
                    }
                    palette.put( rgb, palette.size() );
                    plte.write( rgb >> 16 );
                    plte.write( rgb >> 8 );
                    plte.write( rgb );
                }
            }
        }
        int colourType = encodeAlpha ? 6 : ( palette != null ? 3 : 2 );

        // Each row is its filter-type byte (0, 'none') followed by the row's samples.
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for ( int y = 0; y < height; y++ ) {
            raw.write( 0 );
            for ( int x = 0; x < width; x++ ) {
                int p = pixels[ y * width + x ];
                if ( palette != null ) {
                    raw.write( palette.get( p & 0xFFFFFF ) );
                } else {
                    raw.write( p >> 16 );
                    raw.write( p >> 8 );
                    raw.write( p );
                    if ( encodeAlpha )
                        raw.write( p >>> 24 );
                }
            }
        }

        try {
            ByteArrayOutputStream idat = new ByteArrayOutputStream();
            Deflater deflater = new Deflater( compLevel );
            DeflaterOutputStream dos = new DeflaterOutputStream( idat, deflater );
            raw.writeTo( dos );
            dos.close();
            deflater.end();

            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            writeInt( ihdr, width );
            writeInt( ihdr, height );
            ihdr.write( 8 );
            ihdr.write( colourType );
            ihdr.write( 0 );
            ihdr.write( 0 );
            ihdr.write( 0 );

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write( new byte[] { ( byte ) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' } );
            writeChunk( out, "IHDR", ihdr.toByteArray() );
            if ( palette != null )
                writeChunk( out, "PLTE", plte.toByteArray() );
            writeChunk( out, "IDAT", idat.toByteArray() );
            writeChunk( out, "IEND", new byte[ 0 ] );
            return out.toByteArray();
        } catch ( IOException e ) {
            // Only in-memory streams are written, which do not throw.
            throw new RuntimeException( e );
        }
    }

    private static void writeInt( ByteArrayOutputStream out, int v ) {
        out.write( v >>> 24 );
        out.write( v >>> 16 );
        out.write( v >>> 8 );
        out.write( v );
    }

    private static void writeChunk( ByteArrayOutputStream out, String type, byte[] data ) throws IOException {
        byte[] typeBytes = type.getBytes( "US-ASCII" );
        CRC32 crc = new CRC32();
        crc.update( typeBytes );
        crc.update( data );
        writeInt( out, data.length );
        out.write( typeBytes );
        out.write( data );
        writeInt( out, ( int ) crc.getValue() );
    }
}
