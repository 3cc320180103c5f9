/*
 * Holds one convolution layer (plane counts, kernel size, per-output-plane kernels and biases) and
 * moves it to and from a little-endian binary layout. The layout is an int output-plane count;
 * then, for each output plane, an int input count followed, per input, by an int kernel length and
 * that many floats; then an int bias count and the biases. read() fills every field from that
 * layout, and write() emits the same layout after checking shape consistency. The static int and
 * float helpers do the byte order, and readInt/readFloat share one static buffer across all
 * instances and calls.
 */
package com.evririx.superresolutionwaifu2x;

import android.util.Log;

import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class Waifu2xFilter {

    // layer parameters
    public int nInputPlane;
    public int nOutputPlane;
    public int kW;
    public int kH;
    /**
     * Index i is the output plane; each entry is indexed by input plane, then holds that plane's
     * kernel values (9 for a 3x3 kernel).
     */
    public ArrayList<float[][]> weight;
    public float[] bias;

    // stream
    public static byte[] mBuffer = new byte[4];

    /**
     * Checks sizes and counts first, logging the first mismatch, then compares biases and every
     * kernel element with float !=, so a NaN never matches itself while 0.0 matches -0.0.
     */
    @Override
    public boolean equals(Object o) {
        if( !(o instanceof Waifu2xFilter)){
            return false;
        }

        Waifu2xFilter rhs = (Waifu2xFilter)o;
        if( bias.length != rhs.bias.length ){
            Log.v("equals", "bias length : "+bias.length+", "+rhs.bias.length);
            return false;
        }
        if( weight.size() != rhs.weight.size() ){
            Log.v("equals", "weight.size() : "+weight.size()+", "+rhs.weight.size());
            return false;
        }
        if( nInputPlane != rhs.nInputPlane ){
            Log.v("equals", "nInputPlane : "+nInputPlane+", "+rhs.nInputPlane);
            return false;
        }
        if( nOutputPlane != rhs.nOutputPlane ){
            Log.v("equals", "nOutputPlane : "+nOutputPlane+", "+rhs.nOutputPlane);
            return false;
        }
        if( kW != rhs.kW ){
            Log.v("equals", "kW : "+kW+", "+rhs.kW);
            return false;
        }
        if( kH != rhs.kH ){
            Log.v("equals", "kH : "+kH+", "+rhs.kH);
            return false;
        }
        if( bias.length != rhs.bias.length
                || weight.size() != rhs.weight.size()
                || nInputPlane != rhs.nInputPlane
                || nOutputPlane != rhs.nOutputPlane
                || kW != rhs.kW
                || kH != rhs.kH ){
            Log.v("equals", "member");
            return false;
        }
        for( int i = 0;i < bias.length;++i ){
            if( bias[i] != rhs.bias[i] ){
                Log.v("equals", "bias : "+bias[i]+", "+rhs.bias[i]);
                return false;

            }
        }

        for( int i = 0;i < weight.size();++i ){
            float[][] a = weight.get(i);
            float[][] b = rhs.weight.get(i);
            // Per output plane, the number of input planes must agree before kernels are compared
            // element by element.
            if( a.length != b.length ){
                Log.v("equals", "inputplane : "+a.length+", "+b.length);
                return false;
            }
            for( int j = 0;j < a.length; ++j ){
                float[] Ak = a[j];
                float[] Bk = b[j];
                if( Ak.length != Bk.length ){
                    Log.v("equals", "kernel size : "+Ak.length+", "+Bk.length);
                    return false;
                }

                for( int k = 0;k < Ak.length;++k ) {
                    if( Ak[k] != Bk[k] ){
                        Log.v("equals", "kernel : "+Ak[k]+", "+Bk[k]);
                        return false;
                    }
                }
            }
        }

        return true;
    }

    // writes the layer in little endian format
    public void write(FileOutputStream out) throws Exception {
        // Rejects non-3x3 layers before any byte is written, since the kernel length is written as
        // a fixed 9 below.
        if( kW != 3 || kH != 3 ){
            throw new Exception("Invalid kernel(not 3x3)");
        }

        // output
        int lcount = weight.size();
        if( lcount != nOutputPlane ){
            throw new Exception("Invalid kernel(output plane count)");
        }
        writeInt(out, lcount);

        for( int i = 0;i < lcount;++i ) {
            float[][] w = weight.get(i);
            int wcount = w.length;
            // A mismatch on a later output plane throws after earlier planes were already written
            // to the stream.
            if (wcount != nInputPlane) {
                throw new Exception("Invalid kernel(input plane count)");
            }
            writeInt(out, wcount);
            for (int j = 0; j < wcount; ++j) {
                int kcount = w[j].length;
                if (kcount != 9) {
                    throw new Exception("Invalid kernel(not 9 array)");
                }
                writeInt(out, 9);
                for (int k = 0; k < 9; ++k) {
                    writeFloat(out, w[j][k]);
                }
            }
        }

        int bcount = bias.length;
        if( bcount != nOutputPlane ){
            throw new Exception("Invalid bias count");
        }
        writeInt(out, bcount);
        for( int i = 0;i < bcount;++i ){
            writeFloat(out, bias[i]);
        }
    }

    /**
     * Emits the low byte first; for example 258 (0x102) becomes bytes 02 01 00 00.
     */
    public static void writeInt(FileOutputStream out, int val) throws IOException {
        byte[] buff = new byte[4];
        buff[0] = (byte)(val & 0x000000FF);val >>>= 8;
        buff[1] = (byte)(val & 0x000000FF);val >>>= 8;
        buff[2] = (byte)(val & 0x000000FF);val >>>= 8;
        buff[3] = (byte)(val & 0x000000FF);
        out.write(buff);
    }

    public static void writeFloat(FileOutputStream out, float fval) throws IOException {
        // floatToIntBits maps every NaN to one canonical bit pattern before writing.
        int val = Float.floatToIntBits(fval);
        byte[] buff = new byte[4];
        buff[0] = (byte)(val & 0x000000FF);val >>>= 8;
        buff[1] = (byte)(val & 0x000000FF);val >>>= 8;
        buff[2] = (byte)(val & 0x000000FF);val >>>= 8;
        buff[3] = (byte)(val & 0x000000FF);
        out.write(buff);
    }

    /**
     * readFully throws EOFException if fewer than four bytes remain. Masking each byte with 0xFF
     * undoes sign extension before shifting, so bytes 02 01 00 00 give 258.
     */
    public static int readInt(InputStream in) throws IOException {
        new DataInputStream(in).readFully(mBuffer);
        int val = (mBuffer[0] & 0x000000FF) | (mBuffer[1] & 0x000000FF)<<8 | (mBuffer[2] & 0x000000FF)<<16 | (mBuffer[3] & 0x000000FF)<<24;
        return val;
    }

    public static float readFloat(InputStream in) throws IOException {
        new DataInputStream(in).readFully(mBuffer);
        int val = (mBuffer[0] & 0x000000FF) | (mBuffer[1] & 0x000000FF)<<8 | (mBuffer[2] & 0x000000FF)<<16 | (mBuffer[3] & 0x000000FF)<<24;
        return Float.intBitsToFloat(val);
    }

    // reads one layer in the same format; returns the total count of input planes over all output planes
    public int read(InputStream in) throws IOException {
        int nfilters = 0;

        kH = 3;
        kW = 3;

        int lcount = readInt(in);
        nOutputPlane = lcount;

        weight = new ArrayList<float[][]>(lcount);
        for( int i = 0;i < lcount;++i ) {
            int wcount = readInt(in);
            // Reassigned for each output plane, so the last plane's input count is the one kept.
            nInputPlane = wcount;
            float[][] kernel = new float[wcount][];
            // Example: 32 output planes with 3 inputs each return 96.
            nfilters += wcount;
            for (int j = 0; j < wcount; ++j) {
                int kcount = readInt(in);
                kernel[j] = new float[kcount];
                for (int k = 0; k < kcount; ++k) {
                    kernel[j][k] = readFloat(in);
                }
            }
            weight.add(kernel);
        }

        // The bias count is read on its own and not checked against nOutputPlane.
        int bcount = readInt(in);
        bias = new float[bcount];
        for( int i = 0;i < bcount; ++i ) {
            bias[i] = readFloat(in);
        }

        return nfilters;
    }
}
