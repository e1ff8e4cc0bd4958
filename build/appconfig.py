#!/usr/bin/env python3
"""Writes src/main/assets/appconfig.dat from build/appconfig.xml in the format AppConfiguration
reads: Base64 of the XML encrypted with XXTEA (TeaCipher's counterpart), keyed with the package
name (KeyProvider), and stubs/appconfig.dat, the stand-in server's update of it. Run from the
project's root after changing the XML."""
import base64, re, struct

KEY = b'com.evlerex.android.kpoptube'
DELTA = 0x9E3779B9
M = 0xFFFFFFFF

def words(data, with_length):
    padded = data + b'\0' * (-len(data) % 4)
    w = list(struct.unpack('<%dI' % (len(padded) // 4), padded))
    return w + [len(data)] if with_length else w

def encrypt(v, k):
    k = (k + [0, 0, 0, 0])[:4] if len(k) < 4 else k
    n = len(v) - 1
    z, total = v[n], 0
    for _ in range(6 + 52 // (n + 1)):
        total = (total + DELTA) & M
        e = (total >> 2) & 3
        for p in range(n + 1):
            y = v[(p + 1) % (n + 1)]
            mx = ((((total ^ y) + (k[(p & 3) ^ e] ^ z)) & M) ^ ((((z >> 5) ^ (y << 2)) + ((y >> 3) ^ (z << 4))) & M))
            v[p] = (v[p] + mx) & M
            z = v[p]
    return v

def write(path, xml):
    cipher = encrypt(words(xml, True), words(KEY, False))
    open(path, 'w').write(base64.encodebytes(struct.pack('<%dI' % len(cipher), *cipher)).decode())

xml = open('build/appconfig.xml', 'rb').read()
write('src/main/assets/appconfig.dat', xml)
# The stand-in server's configuration update: the same XML, one config version newer.
write('stubs/appconfig.dat', re.sub(rb'(<config [^>]*version=")(\d+)', lambda m: m.group(1) + b'%d' % (int(m.group(2)) + 1), xml))
