#pragma version(1)
#pragma rs java_package_name(com.evririx.superresolutionwaifu2x)

// The 3x3 convolution of ScriptIntrinsicConvolve3x3 over a float plane, for devices that refuse the
// intrinsic with F32 cells: coordinates are clamped to the edge.
rs_allocation input;
int width;
int height;
float coeffs[9];

float __attribute__((kernel)) root(uint32_t x, uint32_t y) {
    float sum = 0.0f;
    for (int j = -1; j <= 1; j++) {
        for (int i = -1; i <= 1; i++) {
            sum += coeffs[(j + 1) * 3 + (i + 1)]
                    * rsGetElementAt_float(input, clamp((int) x + i, 0, width - 1), clamp((int) y + j, 0, height - 1));
        }
    }
    return sum;
}
