/*
 * Upscales or denoises a bitmap with a waifu2x-style convolutional network run on RenderScript,
 * inside an AsyncTask that holds its activity through a SoftReference and checks it again before
 * each use. doInBackground parses the model resources into filter lists and hands them to
 * doWaifu2x. doWaifu2x extracts a 7-pixel-padded float luminance plane and runs it through
 * convolution, either whole or in square tiles sized from the free memory measured in
 * onPreExecute. writeBmp then recombines the luminance with the source colour, saves a PNG and
 * registers it with the media store. Progress counts single-plane convolutions in mCurrntProcess
 * and is published as a percentage; the final outcome text is read back through getMessage.
 */
package com.evririx.superresolutionwaifu2x;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RSIllegalArgumentException;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicConvolve3x3;
import android.support.v8.renderscript.Type;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;

/**
 * Runs the waifu2x denoise / scale filters with RenderScript and writes the result as PNG.
 */
public class RenderScriptTask extends AsyncTask<Bitmap, Integer, Integer>{

    /**
     * Raw resource ids of the scale and denoise models. The constructor sets both to -1, and
     * doInBackground does work only when at least one of them is 0 or more.
     */
    private int mScaleModelRes;
    private int mDenoseModelRes;

    /**
     * The activity may be reclaimed while the task runs, so each use calls get() and skips its
     * work, or cancels the task in onProgressUpdate, when get() returns null.
     */
    private SoftReference<SdFileListActivity> mActivity;

    // (blocksize + 14)^2 floats, 258 planes
    static final long SIZE_512 = (512 + 14) * (512 + 14) * 4 * 258L;
    /**
     * Bytes needed for one tile of each block size. SIZE_512 works out to 526*526*4*258 =
     * 285,529,632 and SIZE_64 to 78*78*4*258 = 6,278,688. getBlockSize compares free memory
     * against these from largest to smallest.
     */
    static final long SIZE_256 = (256 + 14) * (256 + 14) * 4 * 258L;
    static final long SIZE_128 = (128 + 14) * (128 + 14) * 4 * 258L;
    static final long SIZE_64  = (64 + 14) * (64 + 14) * 4 * 258L;

    /**
     * Number of single-plane convolutions done so far. convolution increments it, and both
     * progress paths divide it by the total of filter count times tile count.
     */
    private int mCurrntProcess;

    /**
     * Set by writeBmp to a path relative to public storage and appended to the success message.
     */
    private String mWritePath;
    /**
     * Localised texts loaded by getResource on the UI thread before the background work starts.
     * mMessage is the outcome text built from them.
     */
    private String mErrorMes;
    private String mOOMError;
    private String mCancelledMes;
    private String mMessage;

    /**
     * The difference between the two, in milliseconds, is the processing time reported in the
     * message.
     */
    private long mStartTime;
    private long mEndTime;
    private String mOutputName;

    private String mProcessTimeMes;
    private String mWriteToMes;


    /**
     * Filter counts come from the parsed models. Split counts are the number of tiles each pass
     * uses, and stay 1 when the image is processed whole. The two products are summed to give the
     * progress total.
     */
    private int mScaleFilterCount;
    private int mScaleFilterSplitCount;

    private int mDenoiseFilterCount;
    private int mDenoiseFilterSplitCount;

    /**
     * Last published percentage, so that updateProgress publishes only when the integer percent
     * goes up.
     */
    private int mCurrentProgress;

    /**
     * System available memory in bytes, taken once in onPreExecute. Each tiling decision subtracts
     * the current pass's own buffers from it. It stays 0 if the activity was already gone at that
     * point.
     */
    private long mFreeMemory;


    /**
     * Constractor
     *
     * @param activity  interaction point activity.
     */
    public RenderScriptTask(SdFileListActivity activity){
        // -1 marks a model as not selected until the matching setter is called.
        mActivity = new SoftReference<SdFileListActivity>(activity);
        mScaleModelRes = -1;
        mDenoseModelRes = -1;
    }

    /**
     * Returns the RenderScript context owned by the activity, or null when the activity has been
     * reclaimed.
     */
    public RenderScript getRS(){

        RenderScript rs = null;
        if(mActivity.get() != null){
            rs = mActivity.get().getRS();
        }
        return rs;
    }

    /**
     * Returns the largest input-plus-output plane count over all layers, which is how many plane
     * buffers convolution must hold at once. For layers 1→32, 32→32 and 32→1 it returns 64.
     */
    public static int getLargestPlanes(final ArrayList<Waifu2xFilter> filter){

        int largest = 0;
        for(Waifu2xFilter f:filter){

            int count = f.nInputPlane + f.nOutputPlane;
            if(  count > largest){
                largest = count;
            }
        }
        return largest;
    }

    /**
     * Runs every layer of filter over one input plane and returns the first plane of the last
     * layer. For each output plane i, it takes a free buffer and sums into it the 3x3 convolution
     * of each input plane j with weight[j], then adds the bias and applies LeakyReLU. After each
     * layer the input planes go back into the pool and the outputs become the next layer's inputs,
     * so the caller's input allocation may be overwritten. Returns null if cancelled partway
     * through a layer.
     */
    private Allocation convolution(final ArrayList<Waifu2xFilter> filter, final Allocation input, final Type.Builder f32WHType){

        RenderScript rs = getRS();
        ArrayList<Allocation> inputs = new ArrayList<Allocation>();
        inputs.add(input);

        ArrayList<Allocation> outputs = new ArrayList<Allocation>();

        ArrayList<Allocation> memlist = new ArrayList<Allocation>();
        int maxplanes = getLargestPlanes(filter);
        Allocation mem;

        Log.v("waifu2x","start allocation memory.");
        // Starts at 1 because the caller's input is the remaining buffer, so the pool totals
        // maxplanes planes.
        for(int i=1;i<maxplanes;i++){
            mem = Allocation.createTyped(rs, f32WHType.create(), Allocation.USAGE_SCRIPT);
            memlist.add(mem);
        }

        Log.v("waifu2x","start convolution step.");
        // Scratch plane that holds each partial convolution after the first, before it is added
        // into the output.
        Allocation temp = Allocation.createTyped(rs, f32WHType.create(), Allocation.USAGE_SCRIPT);

        ScriptIntrinsicConvolve3x3 convolution = null;
        ScriptC_convolution convolutionScript = null;
        // If creating the intrinsic throws RSIllegalArgumentException, the custom convolution
        // script is used instead, and it needs the plane width and height set explicitly.
        try{
            convolution = ScriptIntrinsicConvolve3x3.create(rs, Element.F32(rs));
        }catch(RSIllegalArgumentException re){

            convolution = null;
            convolutionScript = new ScriptC_convolution(rs);
            convolutionScript.set_width(input.getType().getX());
            convolutionScript.set_height(input.getType().getY());
        };

        ScriptC_add addScript = new ScriptC_add(rs);
        ScriptC_LeakyReLU lakyReLU = new ScriptC_LeakyReLU(rs);

        Allocation output;
        int numFilters = filter.size();
        for(int step=0;step<numFilters;step++){

            Waifu2xFilter f = filter.get(step);

            int count = f.weight.size();
            for(int i=0;i<count;i++){

                // The pool suffices as long as each layer's weight count and weight lengths match
                // its nOutputPlane and nInputPlane.
                output = memlist.remove(0);

                // Holds one coefficient array per input plane, indexed in step with inputs.
                float[][] weight = f.weight.get(i);

                int len = weight.length;
                for(int j=0;j<len;j++){

                    // Progress is reported before the counter rises, so the value sent trails the
                    // completed work by one step.
                    updateProgress(mCurrntProcess,(mDenoiseFilterCount * mDenoiseFilterSplitCount ) + (mScaleFilterCount * mScaleFilterSplitCount));
                    mCurrntProcess++;
                    Allocation input1 = inputs.get(j);

                    if(convolution != null) {
                        convolution.setInput(input1);
                        convolution.setCoefficients(weight[j]);

                        // The first input plane writes straight into output and so starts the sum.
                        // Later planes go through temp and are added, so output never needs
                        // clearing beforehand.
                        if (j == 0) {
                            convolution.forEach(output);
                        } else {
                            convolution.forEach(temp);
                            addScript.forEach_root(temp, output);
                        }
                    }else{
                        convolutionScript.set_input(input1);
                        convolutionScript.set_coeffs(weight[j]);

                        if (j == 0) {
                            convolutionScript.forEach_root(output);
                        } else {
                            convolutionScript.forEach_root(temp);
                            addScript.forEach_root(temp, output);
                        }
                    }

                    //It has been cancelled?
                    if (isCancelled()){
                        return null;
                    }
                }


                // Bias and activation are applied in place once all input planes have been summed.
                lakyReLU.set_bias(f.bias[i]);
                lakyReLU.forEach_LeakyReLU(output, output);
                outputs.add(output);
            }

            // Returns this layer's inputs to the pool, including the caller's plane on the first
            // layer.
            for(Allocation in:inputs){
                memlist.add(in);
            }

            inputs.clear();
            for(Allocation out:outputs){
                inputs.add(out);
            }
            outputs.clear();
        }

        // The last layer is expected to produce a single plane, and only its first plane is
        // returned.
        return inputs.get(0);
    }

    /**
     * calclate block size of divied image
     */
    static int getBlockSize(long freemem){

        // The comparison is strict, and the largest size whose tile buffer fits is chosen. With
        // 100,000,000 bytes free, 512 fails (285,529,632), but 256 fits (270*270*4*258 =
        // 75,232,800). Below SIZE_64 it returns -1, which callers turn into OutOfMemoryError.
        int blocksize = -1;
        if(SIZE_512 < freemem){
            blocksize = 512;
        }else if(SIZE_256 < freemem){
            blocksize = 256;
        }else if(SIZE_128 < freemem){
            blocksize = 128;
        }else if(SIZE_64 < freemem){
            blocksize = 64;
        }

        return blocksize;
    }

    /**
     * Calcurate scaling count.
     */
    private void calcScaleCount(int w, int h, long size){

        // Used only before a denoise-then-scale run, to count the tiles of the later 2x pass so
        // the progress total includes them from the start. The estimate is 258 float planes of 4
        // bytes per padded pixel, as in the SIZE constants; w and h arrive with the 14 pixels of
        // padding, which are removed again below.
        long inbyte = (long) w * h *4L*2L*129L;
        long freemem = mFreeMemory - size;

        if(inbyte>freemem){

            int blocksize = getBlockSize(freemem);
            if(blocksize < 0){
                throw new OutOfMemoryError();
            }

            Log.v("waifu2x","Block size : " + blocksize);

            //scale image
            int width = w - 7 - 7;
            int height = h - 7 - 7;
            // Ceiling of width over the tile step blocksize-7. For a width of 1000 and block size
            // 256: 1000/249 = 4 with 4 left over, so wcount is 5.
            int wcount = width/(blocksize-7);
            if((width - wcount * (blocksize-7)) > 0){
                wcount++;
            }

            int hcount = height/(blocksize-7);
            if((height - hcount * (blocksize-7)) > 0){
                hcount++;
            }

            // Only set when tiling is needed; otherwise the value 1 set in doInBackground stands.
            mScaleFilterSplitCount = wcount * hcount;
        }
    }

    /**
     * Scale 2 runs the scale model on the luminance of src. Scale 1 runs the denoise model and,
     * when scaleFilter is present, follows it with a 2x pass on the denoised plane. Each pass
     * compares its estimated need with mFreeMemory minus presize, and either processes the whole
     * padded plane or tiles it. Any other scale does nothing, and a cancelled run returns without
     * writing.
     */
    private void doWaifu2x(ArrayList<Waifu2xFilter> scaleFilter, ArrayList<Waifu2xFilter> denoiseFilter, Bitmap src, String outputname, int scale) throws IOException {

        if (scale == 2 || scale == 1) {

            RenderScript rs = getRS();

            Allocation input = Allocation.createFromBitmap(rs, src, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
            // Float planes are padded by 7 pixels on each side, so a 100x80 source at scale 2
            // gives a 214x174 plane.
            int imgw = (src.getWidth()*scale + 14);
            int imgh = (src.getHeight()*scale + 14 );

            Type.Builder f32WHType = new Type.Builder(rs, Element.F32(rs)).setX(imgw).setY(imgh);
            Allocation output = Allocation.createTyped(rs, f32WHType.create(), Allocation.USAGE_SCRIPT);

            //RS Script
            ScriptC_toLuminance script = new ScriptC_toLuminance(rs);
            // The luminance script reads the source bitmap directly from this allocation.
            script.set_input(input);

            //image size
            script.set_width(src.getWidth());
            script.set_height(src.getHeight());
            // Offsets give where the script starts reading: 0,0 for a whole-image pass, and the
            // tile origin when tiling.
            script.set_offsetx(0);
            script.set_offsety(0);

            // Bytes already held by the source RGBA pixels and the padded float plane, subtracted
            // from free memory before each pass is sized.
            long presize = src.getWidth() * src.getHeight() * 4 + imgw * imgh*4;
            if (scale == 2) {

                //get luminance
                Log.v("waifu2x","start scaling.");

                //Max memory 512*512
                long inbyte = (long) imgw * imgh * 4L*2L*129L;
                // A whole-image pass needs 258 float planes of the padded size; tiling is used
                // only when that exceeds the memory left after presize.
                long freemem = mFreeMemory - presize;

                if(inbyte>freemem){

                    int blocksize = getBlockSize(freemem);
                    if(blocksize < 0){
                        throw new OutOfMemoryError();
                    }

                    Log.v("waifu2x","Block size : " + blocksize);

                    //scale image
                    int width = src.getWidth() * 2;
                    int height = src.getHeight() * 2;
                    int wcount = width/(blocksize-7);
                    if((width - wcount * (blocksize-7)) > 0){
                        wcount++;
                    }

                    int hcount = height/(blocksize-7);
                    if((height - hcount * (blocksize-7)) > 0){
                        hcount++;
                    }

                    mScaleFilterSplitCount = wcount * hcount;

                    // Each tile buffer is the block size plus 7 on both sides. Tiles advance by
                    // blocksize-7, and only the inner part of each is kept.
                    Type.Builder f32BlockType = new Type.Builder(rs, Element.F32(rs)).setX(blocksize + 7 + 7).setY(blocksize + 7 + 7);
                    Allocation workoutput = Allocation.createTyped(rs, f32BlockType.create(), Allocation.USAGE_SCRIPT);

                    int top = 0;
                    int bottom = blocksize-7;
                    int left;
                    int right;
                    int w;
                    int h;
                    for(int y=0;y<hcount;y++) {

                        left = 0;
                        right = (blocksize - 7);
                        script.set_offsety(top);
                        // Clamps the last row of tiles to the image, so h is the number of rows
                        // this tile contributes.
                        bottom = (bottom > height)?height:bottom;
                        h = bottom - top;
                        if(h > 0) {
                            for (int x = 0; x < wcount; x++) {
                                Log.v("waifu2x", "l:" + left + ", t:" + top + ", b:" + bottom + ", r:" + right + ", w:" + width + ", h:" + height);
                                script.set_offsetx(left);

                                // Fills the tile from the source region at the current offsets,
                                // with padding. convolution may then reuse workoutput as scratch.
                                script.forEach_toYwithPad7(workoutput);
                                Allocation result = convolution(scaleFilter, workoutput, f32BlockType);

                                // Clamps right for the last column. The w x h region starting 7
                                // pixels into the result goes to the same position plus 7 in the
                                // full plane, which skips the tile's padded border.
                                right = (right > width)? width: right;
                                w = right - left;
                                if(w > 0) {
                                    output.copy2DRangeFrom(left + 7, top + 7, w, h, result, 7, 7);
                                }

                                if (isCancelled()){
                                    return;
                                }

                                // Moves to the next column by the tile step.
                                left += (blocksize - 7);
                                right += (blocksize - 7);

                            }
                        }
                        top += (blocksize - 7);
                        bottom += (blocksize - 7);
                    }

                    if(!isCancelled()) {
                        writeBmp(src, output, outputname, src.getWidth()*scale, src.getHeight()*scale, scale);
                    }

                }else{
                    // Enough memory: the whole padded plane is filled and convolved at once, and
                    // the split count stays 1.
                    script.forEach_toYwithPad7(output);

                    Log.v("waifu2x","start convolution.");
                    Allocation result = convolution(scaleFilter, output, f32WHType);

                    if(!isCancelled()) {
                        writeBmp(src, result, outputname, src.getWidth()*scale, src.getHeight()*scale, scale);
                    }
                }

            } else{
                //scale == 1
                //denoise only

                //get luminance
                Log.v("waifu2x","start denoise.");

                //Append memory size of scaling process
                if(scaleFilter != null) {
                    // Counted before denoising so progress covers both passes. It uses the same
                    // presize as the real 2x pass below.
                    calcScaleCount(src.getWidth() * 2+ 14, src.getHeight() * 2+ 14, presize);
                }

                Allocation result;

                //Max memory 512*512
                long inbyte = (long) imgw * imgh * 4L*2L*129L;
                long freemem = mFreeMemory - presize;

                int blocksize;
                // Tiles for denoising cover the source size, because at scale 1 the plane is not
                // enlarged.
                if(inbyte>freemem){

                    blocksize = getBlockSize(freemem);
                    if(blocksize < 0){
                        throw new OutOfMemoryError();
                    }

                    Log.v("waifu2x","Block size : " + blocksize);

                    //denoise image
                    int width = src.getWidth();
                    int height = src.getHeight();
                    int wcount = width/(blocksize-7);
                    if((width - wcount * (blocksize-7)) > 0){
                        wcount++;
                    }

                    int hcount = height/(blocksize-7);
                    if((height - hcount * (blocksize-7)) > 0){
                        hcount++;
                    }

                    mDenoiseFilterSplitCount = wcount * hcount;

                    Type.Builder f32BlockType = new Type.Builder(rs, Element.F32(rs)).setX(blocksize + 7 + 7).setY(blocksize + 7 + 7);
                    Allocation workoutput = Allocation.createTyped(rs, f32BlockType.create(), Allocation.USAGE_SCRIPT);


                    int top = 0;
                    int bottom = blocksize-7;
                    int left;
                    int right;
                    int w;
                    int h;
                    for(int y=0;y<hcount;y++) {

                        left = 0;
                        right = (blocksize - 7);
                        script.set_offsety(top);
                        bottom = (bottom > height)?height:bottom;
                        h = bottom - top;
                        if(h > 0) {
                            for (int x = 0; x < wcount; x++) {
                                Log.v("waifu2x", "l:" + left + ", t:" + top + ", b:" + bottom + ", r:" + right + ", w:" + width + ", h:" + height);

                                script.set_offsetx(left);

                                // The denoise variant of the luminance script fills each tile.
                                script.forEach_toYwithPad7denoise(workoutput);
                                Allocation tmpresult = convolution(denoiseFilter, workoutput, f32BlockType);

                                right = (right > width)? width: right;
                                w = right - left;
                                if(w > 0) {
                                    output.copy2DRangeFrom(left + 7, top + 7, w, h, tmpresult, 7, 7);
                                }

                                if (isCancelled()){
                                    return;
                                }

                                left += (blocksize - 7);
                                right += (blocksize - 7);

                            }
                        }
                        top += (blocksize - 7);
                        bottom += (blocksize - 7);
                    }

                    if (isCancelled()){
                        return;
                    }

                    // The tiles have been assembled in output, which now serves as the denoised
                    // plane.
                    result = output;
                }else{
                    script.forEach_toYwithPad7denoise(output);
                    result = convolution(denoiseFilter, output, f32WHType);
                }

                if(!isCancelled()) {

                    // A second 2x pass follows only when a scale model was loaded.
                    if(scaleFilter != null) {

                        Log.v("waifu2x", "start scaling.");
                        imgw = src.getWidth() * 2 + 14;
                        imgh = src.getHeight() * 2 + 14;
                        Type.Builder f32WHType2x = new Type.Builder(rs, Element.F32(rs)).setX(imgw).setY(imgh);

                        Allocation x2 = Allocation.createTyped(rs, f32WHType2x.create(), Allocation.USAGE_SCRIPT);
                        // The scale script reads the denoised float plane instead of the bitmap;
                        // its offsets act as tile origins, like those of the luminance script.
                        ScriptC_scale scaleScript = new ScriptC_scale(rs);
                        scaleScript.set_in(result);
                        scaleScript.set_width(src.getWidth());
                        scaleScript.set_height(src.getHeight());
                        scaleScript.set_offsetx(0);
                        scaleScript.set_offsety(0);

                        // Same estimate as before, for the doubled padded size, with the same
                        // presize subtracted.
                        long inbyte1 = (long) imgw * imgh * 4L*2L*129L;
                        long freemem1 = mFreeMemory - presize;

                        if(inbyte1>freemem1){

                            blocksize = getBlockSize(freemem1);
                            if(blocksize < 0){
                                throw new OutOfMemoryError();
                            }

                            Log.v("waifu2x","Block size : " + blocksize);
                            // The tile count is computed again here but not stored; calcScaleCount
                            // already set mScaleFilterSplitCount for the progress total.
                            int width = src.getWidth() * 2;
                            int height = src.getHeight() * 2;
                            int wcount = width/(blocksize-7);
                            if((width - wcount * (blocksize-7)) > 0){
                                wcount++;
                            }

                            int hcount = height/(blocksize-7);
                            if((height - hcount * (blocksize-7)) > 0){
                                hcount++;
                            }

                            Type.Builder f32BlockType = new Type.Builder(rs, Element.F32(rs)).setX(blocksize + 7 + 7).setY(blocksize + 7 + 7);
                            Allocation workoutput = Allocation.createTyped(rs, f32BlockType.create(), Allocation.USAGE_SCRIPT);

                            int top = 0;
                            int bottom = blocksize-7;
                            int left;
                            int right;
                            int w;
                            int h;
                            for(int y=0;y<hcount;y++) {

                                left = 0;
                                right = (blocksize - 7);
                                scaleScript.set_offsety(top);
                                bottom = (bottom > height)?height:bottom;
                                h = bottom - top;
                                if(h > 0) {
                                    for (int x = 0; x < wcount; x++) {
                                        Log.v("waifu2x", "l:" + left + ", t:" + top + ", b:" + bottom + ", r:" + right + ", w:" + width + ", h:" + height);

                                        scaleScript.set_offsetx(left);

                                        scaleScript.forEach_scalex2float(workoutput);
                                        Allocation resultwork = convolution(scaleFilter, workoutput, f32BlockType);

                                        right = (right > width)? width: right;
                                        w = right - left;
                                        if(w > 0) {
                                            x2.copy2DRangeFrom(left + 7, top + 7, w, h, resultwork, 7, 7);
                                        }

                                        if (isCancelled()){
                                            return;
                                        }

                                        left += (blocksize - 7);
                                        right += (blocksize - 7);

                                    }
                                }
                                top += (blocksize - 7);
                                bottom += (blocksize - 7);
                            }

                            if(!isCancelled()) {
                                // The doubled plane is written at twice the source size, so the
                                // colour is also enlarged by 2.
                                writeBmp(src, x2, outputname, src.getWidth()*2, src.getHeight()* 2, 2);
                            }

                        }else{
                            // Enough memory: the whole enlarged plane is filled and convolved at
                            // once.
                            scaleScript.forEach_scalex2float(x2);
                            result = convolution(scaleFilter, x2, f32WHType2x);

                            if(!isCancelled()) {
                                writeBmp(src, result, outputname, src.getWidth() * 2, src.getHeight() * 2, 2);
                            }

                        }
                    }else{
                        // Denoise only, so the output keeps the source size and scale 1, and the
                        // source colours are used unscaled.
                        writeBmp(src, result, outputname, src.getWidth(), src.getHeight(), scale);
                    }
                 }
            }
        }
    }

    /**
     * Merges the luminance plane with the colour of src, upscaled by scale with bitmap filtering,
     * into a width x height RGBA image. The result is saved as PNG under Pictures/waifu2x/ in
     * public storage. Nothing is written when cancelled. File errors are logged and thrown on, so
     * the task reports the error rather than a path.
     */
    private void writeBmp(Bitmap src, Allocation input, String outputname, int width, int height, int scale) throws IOException {
        RenderScript rs = getRS();
        // The output allocation has the final image size, width x height.
        Type.Builder rgbaType = new Type.Builder(rs, Element.RGBA_8888(rs)).setX(width).setY(height);
        Allocation imgout = Allocation.createTyped(rs, rgbaType.create(), Allocation.USAGE_SCRIPT);

        ScriptC_convertFinal convertFinal = new ScriptC_convertFinal(rs);
        // Colour is enlarged with bitmap filtering so that it matches the luminance size; at scale
        // 1 the source is used as it is.
        if(scale != 1) {
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);

            src = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        }
        Allocation inbmp = Allocation.createFromBitmap(rs, src, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);

        convertFinal.set_inRGB(inbmp);
        convertFinal.set_inYx2(input);

        // Combines the colour bitmap and the luminance plane into the RGBA output.
        convertFinal.forEach_convert(imgout);

        //this has been cancelled
        if (!isCancelled()) {
            // The copy back to a Bitmap happens only when not cancelled, and imgout is destroyed
            // right after the copy.
            Bitmap bmpout = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            imgout.copyTo(bmpout);
            imgout.destroy();

            try {
                //SDcard
                File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

                // If the directory cannot be created, opening the stream below throws
                // FileNotFoundException, which is logged and passed on.
                File picpath = new File(path.getAbsolutePath() + "/waifu2x/");
                if (!picpath.exists()) {
                    picpath.mkdirs();
                }

                File pngpath = new File(picpath, outputname);
                FileOutputStream fos = new FileOutputStream(pngpath);
                bmpout.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();

                // Path relative to public storage, shown in the final message.
                mWritePath = "Pictures/waifu2x/" + outputname;

                //Update media data base
                UpdateMediaDB(pngpath.getAbsolutePath(), pngpath.getName());

                // The output bitmap is released once the PNG has been written and registered.
                bmpout.recycle();
            } catch (FileNotFoundException e) {
                Log.e("waifu2x:", e.getMessage());
                throw e;
            } catch (IOException e) {
                Log.e("waifu2x:", e.getMessage());
                throw e;
            }
        }
    }

    /**
     * Registers the saved file in the media store's external images table, using the file name as
     * title and display name, the current time as date taken, and the absolute path as DATA.
     * Skipped when the activity is gone.
     */
    private void UpdateMediaDB(String path, String name){

        if(mActivity.get() != null) {
            SdFileListActivity activity = mActivity.get();
            ContentResolver resolver = activity.getContentResolver();
            long dateTaken = System.currentTimeMillis();
            // 7 is only the initial capacity; five values are put.
            ContentValues values = new ContentValues(7);
            values.put(MediaStore.Images.Media.TITLE, name);
            values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
            values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            values.put(MediaStore.Images.Media.DATA, path);
            resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
    }


    /**
     * Called on the UI thread before the background work starts. If the activity is gone, the
     * texts stay null.
     */
    private void getResource(){

        if(mActivity.get() != null) {
            SdFileListActivity activity = mActivity.get();
            Resources res = activity.getResources();
            mErrorMes = res.getString(R.string.error_mes);
            mOOMError = res.getString(R.string.oom_error);
            mCancelledMes = res.getString(R.string.canceled);
            mProcessTimeMes = res.getString(R.string.process_time);
            mWriteToMes = res.getString(R.string.write_to);
        }
    }

    /**
     * Runs on the UI thread before doInBackground. It loads the texts, takes the memory budget and
     * shows the progress dialog.
     */
    @Override
    protected void onPreExecute(){

        getResource();

        if(mActivity.get() != null) {
            SdFileListActivity activity = mActivity.get();

            //Get Free memory.
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            ActivityManager am = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
            am.getMemoryInfo(info);
            // System-wide available memory at this moment; it is not refreshed during the run.
            mFreeMemory = info.availMem;

            activity.showProgressDialog();
        }
    }


    /**
     * The setters must be called before execute, since doInBackground needs an output name and at
     * least one model.
     */
    public void setOutputName(String outputname){
        mOutputName = outputname;
    }

    public void setScaleModelRes(int res){
        mScaleModelRes = res;
    }

    public void setDenoiseModelRes(int res){
        mDenoseModelRes = res;
    }

    /**
     * Success gives time and path, and failure gives the error or out-of-memory text; onCancelled
     * sets the cancelled text. Reset to null at the start of a run.
     */
    public String getMessage(){
        return mMessage;
    }

    /**
     * Runs off the UI thread on values[0] and always returns null; the outcome is carried in
     * mMessage.
     */
    @Override
    protected Integer doInBackground(Bitmap... values) {

        if(mOutputName != null && (mScaleModelRes >= 0 || mDenoseModelRes >= 0)) {
            mMessage = null;
            if (!isCancelled()) {
                Log.v("waifu2x","start process.");
                if (values.length > 0) {

                    // Resets the counters for this run. Split counts default to 1 for whole-image
                    // passes and are raised later if tiling is needed.
                    mCurrntProcess = 0;
                    mScaleFilterCount = 0;
                    mDenoiseFilterCount = 0;
                    mCurrentProgress = 0;

                    mScaleFilterSplitCount = 1;
                    mDenoiseFilterSplitCount = 1;

                    ArrayList<Waifu2xFilter> denoiseFilter = null;
                    ArrayList<Waifu2xFilter> scaleFilter = null;
                    InputStream is;
                    KernelParserBase parser;

                    try {

                        if (mActivity.get() != null) {
                            SdFileListActivity activity = mActivity.get();
                            Resources res = activity.getResources();

                            // The denoise model is parsed first; its filter count feeds the
                            // progress total.
                            if (mDenoseModelRes >= 0) {

                                Log.v("waifu2x","start read denoise model.");
                                is = res.openRawResource(mDenoseModelRes);
                                parser = new KernelParserBase();
                                parser.read(is);

                                denoiseFilter = parser.mFilters;
                                mDenoiseFilterCount = parser.mNumberOfFilters;
                            }

                            //check is canceled or not.
                            if (isCancelled()) {
                                return null;
                            }


                            // A scale model is loaded whenever mScaleModelRes is 0 or more.
                            if (mScaleModelRes >= 0) {

                                Log.v("waifu2x","start read scale model.");
                                is = res.openRawResource(R.raw.scale2x_model);
                                parser = new KernelParserBase();
                                parser.read(is);

                                scaleFilter = parser.mFilters;
                                mScaleFilterCount = parser.mNumberOfFilters;
                            }
                        }

                        //check is canceled or not.
                        if (isCancelled()) {
                            return null;
                        }

                        // Sends the initial progress before any convolution runs.
                        updateProgress(mCurrntProcess, (mDenoiseFilterCount * mDenoiseFilterSplitCount ) + (mScaleFilterCount * mScaleFilterSplitCount));

                        mStartTime = System.currentTimeMillis();
                       if ((denoiseFilter != null || scaleFilter != null)) {

                            // A denoise model selects scale 1, which denoises and then scales if a
                            // scale model is also loaded. A scale model alone selects scale 2.
                            int scale = 2;
                            if (denoiseFilter != null) {
                                scale = 1;
                            }

                            Bitmap src = values[0];
                            Log.v("waifu2x","start waifu2x.");
                            doWaifu2x(scaleFilter, denoiseFilter, src, mOutputName, scale);
                        }

                        updateProgress(mCurrntProcess, (mDenoiseFilterCount * mDenoiseFilterSplitCount ) + (mScaleFilterCount * mScaleFilterSplitCount));

                        //execute time append to message.
                        mEndTime = System.currentTimeMillis();
                        long total = mEndTime - mStartTime;
                        // Elapsed milliseconds are followed by the time text, the destination text
                        // and the relative path.
                        mMessage = String.valueOf(total) + mProcessTimeMes+mWriteToMes + mWritePath;

                    } catch (IOException e) {
                        mMessage = mErrorMes + e.getMessage();
                    } catch (java.lang.OutOfMemoryError e){
                        mMessage = mOOMError;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Publishes only when the integer percent rises, which keeps UI updates to about one per
     * percent. For example, 5 of 200 is 2%, and it is published only if the last published value
     * was 0 or 1.
     */
    private void updateProgress(int cur, int maxv){

        int prog = (cur * 100)/maxv;
        if(prog > mCurrentProgress){
            mCurrentProgress = prog;
            publishProgress(cur,maxv);
        }
    }

    /**
     * Computes the same percentage directly from the counters for callers outside the task; unlike
     * updateProgress, the result is not limited to increases.
     */
    public int getProgress(){
        int posv = mCurrntProcess;
        int maxv = (mDenoiseFilterCount * mDenoiseFilterSplitCount ) + (mScaleFilterCount * mScaleFilterSplitCount);

        return (posv*100)/maxv;
    }

    /**
     * UI thread: converts the published (current, total) pair to a percent. If the activity has
     * been reclaimed, the task cancels itself instead.
     */
    @Override
    protected void onProgressUpdate(Integer... progress){

        if(mActivity.get() != null) {
            SdFileListActivity activity = mActivity.get();
            int posv = progress[0];
            int maxv = progress[1];
            activity.setProgressValue((posv * 100) / maxv);
        }else{
            cancel(true);
        }
    }

    /**
     * Runs in place of onPostExecute after a cancel; it sets the cancelled text and lets the
     * activity finish up.
     */
    @Override
    protected void onCancelled(){
        Log.v("waifu2x","Process cancelled.");

        if(mActivity.get() != null) {
            mMessage = mCancelledMes;
            SdFileListActivity activity = mActivity.get();
            activity.finishRenterScript();
        }
    }

    /**
     * Runs after a normal finish, including error and out-of-memory outcomes, whose text is
     * already in mMessage.
     */
    @Override
    protected void onPostExecute(Integer result){
        Log.v("waifu2x","Process finished.");

        if(mActivity.get() != null) {
            SdFileListActivity activity = mActivity.get();
            activity.finishRenterScript();
        }
    }
}
