// Stand-in for the app maker's AmazingFilter, a lookup-table filter with its own table picture;
// rendered as a lookup filter on the CPU.
package com.ox.gpuimage;

public class AmazingFilter extends GPUImageLookupFilter {
}
