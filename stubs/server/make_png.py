# Stand-in data: writes the one sample question image the server stub serves (a 24x24 solid blue PNG).
import os, struct, zlib
w = h = 24
raw = b"".join(b"\x00" + b"\x20\x60\xc0" * w for _ in range(h))
def chunk(t, d): return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
png = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0)) + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b"")
open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data/images/pic/q1.png"), "wb").write(png)
