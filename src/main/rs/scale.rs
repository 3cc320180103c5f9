#pragma version(1)
#pragma rs java_package_name(com.evririx.superresolutionwaifu2x)

// A padded float plane of width x height pixels, and the origin of the tile being filled.
rs_allocation in;
int width;
int height;
int offsetx;
int offsety;

// Nearest-neighbour 2x of in, padded by 7 cells per side the same way.
float __attribute__((kernel)) scalex2float(uint32_t x, uint32_t y) {
    return rsGetElementAt_float(in, clamp((int) x + offsetx - 7, 0, width * 2 - 1) / 2 + 7,
                                clamp((int) y + offsety - 7, 0, height * 2 - 1) / 2 + 7);
}
