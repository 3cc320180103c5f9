#pragma version(1)
#pragma rs java_package_name(com.evririx.superresolutionwaifu2x)

// The colour image at the output size, and the padded luminance plane computed for it.
rs_allocation inRGB;
rs_allocation inYx2;

static uchar channel(float v) {
    return (uchar) clamp(v + 0.5f, 0.0f, 255.0f);
}

// Keeps the pixel's colour and alpha, and moves its luminance to 255 * inYx2(x + 7, y + 7).
uchar4 __attribute__((kernel)) convert(uint32_t x, uint32_t y) {
    uchar4 p = rsGetElementAt_uchar4(inRGB, x, y);
    float diff = 255.0f * rsGetElementAt_float(inYx2, x + 7, y + 7) - (0.299f * p.r + 0.587f * p.g + 0.114f * p.b);
    uchar4 out;
    out.r = channel(p.r + diff);
    out.g = channel(p.g + diff);
    out.b = channel(p.b + diff);
    out.a = p.a;
    return out;
}
