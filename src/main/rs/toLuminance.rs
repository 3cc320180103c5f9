#pragma version(1)
#pragma rs java_package_name(com.evririx.superresolutionwaifu2x)

// The source image and its size, and the origin of the tile being filled.
rs_allocation input;
int width;
int height;
int offsetx;
int offsety;

static float luminance(int x, int y) {
    uchar4 p = rsGetElementAt_uchar4(input, x, y);
    return (0.299f * p.r + 0.587f * p.g + 0.114f * p.b) / 255.0f;
}

// Cell (x, y) of a plane padded by 7 cells per side, at twice the source size (nearest neighbour);
// reads past the image repeat the edge pixel.
float __attribute__((kernel)) toYwithPad7(uint32_t x, uint32_t y) {
    return luminance(clamp((int) x + offsetx - 7, 0, width * 2 - 1) / 2,
                     clamp((int) y + offsety - 7, 0, height * 2 - 1) / 2);
}

// The same at the source size.
float __attribute__((kernel)) toYwithPad7denoise(uint32_t x, uint32_t y) {
    return luminance(clamp((int) x + offsetx - 7, 0, width - 1),
                     clamp((int) y + offsety - 7, 0, height - 1));
}
