#pragma version(1)
#pragma rs java_package_name(com.evririx.superresolutionwaifu2x)

float bias;

// Adds the output plane's bias, then passes positive values and scales negative ones by 0.1.
float __attribute__((kernel)) LeakyReLU(float in) {
    float v = in + bias;
    return v < 0.0f ? 0.1f * v : v;
}
