/*
 * Stand-in for UP3D SoReal's LinkPicTools.dll, its renderer of scan snapshots, off Windows.
 * It renders nothing: saveSnapshotEx writes a blank white width x height PNG to outFilePath
 * (grey, 8 bits, in stored deflate blocks, so no library is needed) and returns 0, or -1 when it cannot write.
 * stubs/setup builds it as libLinkPicTools.dll.so, the name under which JNA looks for "LinkPicTools.dll" on Linux.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static unsigned int crc32(unsigned int c, const unsigned char *p, size_t n) {
    c = ~c;
    while (n--) {
        c ^= *p++;
        for (int k = 0; k < 8; k++) {
            c = (c >> 1) ^ (0xEDB88320u & -(c & 1));
        }
    }
    return ~c;
}

static void put32(unsigned char *p, unsigned int v) {
    p[0] = v >> 24;
    p[1] = v >> 16;
    p[2] = v >> 8;
    p[3] = v;
}

static void chunk(FILE *f, const char *type, const unsigned char *data, size_t len) {
    unsigned char head[8];
    put32(head, len);
    memcpy(head + 4, type, 4);
    fwrite(head, 1, 8, f);
    fwrite(data, 1, len, f);
    put32(head, crc32(crc32(0, head + 4, 4), data, len));
    fwrite(head, 1, 4, f);
}

int saveSnapshotEx(const char *filePathJson, int width, int height, const char *outFilePath) {
    (void) filePathJson;
    if (width <= 0 || height <= 0) {
        return -1;
    }
    size_t row = (size_t) width + 1, raw = row * height;
    unsigned char *zlib = malloc(2 + raw + 5 * (raw / 65535 + 1) + 4), *q = zlib;
    FILE *f = zlib ? fopen(outFilePath, "wb") : NULL;
    if (f == NULL) {
        free(zlib);
        return -1;
    }
    unsigned int a = 1, b = 0;
    *q++ = 0x78;
    *q++ = 0x01;
    for (size_t done = 0; done < raw;) {
        size_t n = raw - done < 65535 ? raw - done : 65535;
        done += n;
        *q++ = done == raw;
        *q++ = n;
        *q++ = n >> 8;
        *q++ = ~n;
        *q++ = ~n >> 8;
        for (size_t i = done - n; i < done; i++) {
            *q = i % row ? 255 : 0; /* each row: filter 0, then white pixels */
            a = (a + *q++) % 65521;
            b = (b + a) % 65521;
        }
    }
    put32(q, b << 16 | a);
    q += 4;
    unsigned char ihdr[13] = {0, 0, 0, 0, 0, 0, 0, 0, 8, 0, 0, 0, 0};
    put32(ihdr, width);
    put32(ihdr + 4, height);
    fwrite("\x89PNG\r\n\x1a\n", 1, 8, f);
    chunk(f, "IHDR", ihdr, sizeof ihdr);
    chunk(f, "IDAT", zlib, q - zlib);
    chunk(f, "IEND", NULL, 0);
    free(zlib);
    return ferror(f) | fclose(f) ? -1 : 0;
}
