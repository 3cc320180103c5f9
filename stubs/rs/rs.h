/*
 * Stand-in for the RenderScript headers (see DESIGN.md): the types and functions that the project's
 * kernels use, so that gcc compiles them. An rs_allocation points at the header that the Allocation
 * stand-in keeps: data pointer, dimX, dimY, bytes per cell.
 */
#include <stddef.h>
#include <stdint.h>

/* __attribute__((kernel)) marks a kernel for rsc; gcc is given an empty attribute list. */
#define kernel
/* What rsc adds is exported; everything else in a script stays its own. */
#define EXPORT __attribute__((visibility("default")))

typedef unsigned char uchar;
typedef struct { uchar r, g, b, a; } uchar4;

typedef struct {
    void *data;
    uint32_t dimX, dimY, bytes;
} rs_allocation_header;
typedef rs_allocation_header *rs_allocation;

static inline const void *rsGetElementAt(rs_allocation a, uint32_t x, uint32_t y) {
    return (const char *) a->data + ((size_t) y * a->dimX + x) * a->bytes;
}

static inline float rsGetElementAt_float(rs_allocation a, uint32_t x, uint32_t y) {
    return *(const float *) rsGetElementAt(a, x, y);
}

static inline uchar4 rsGetElementAt_uchar4(rs_allocation a, uint32_t x, uint32_t y) {
    return *(const uchar4 *) rsGetElementAt(a, x, y);
}

#define clamp(v, lo, hi) ((v) < (lo) ? (lo) : (v) > (hi) ? (hi) : (v))
