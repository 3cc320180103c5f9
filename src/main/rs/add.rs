#pragma version(1)
#pragma rs java_package_name(com.evririx.superresolutionwaifu2x)

// Adds in to out, cell by cell.
void root(const float *in, float *out) {
    *out += *in;
}
