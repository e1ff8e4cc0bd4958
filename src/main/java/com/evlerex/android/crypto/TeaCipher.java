package com.evlerex.android.crypto;

/**
 * Decrypts a byte array with a block cipher that works on 32-bit little-endian words. The bytes
 * are packed into ints, all the words are decrypted together in place, and the last decrypted word
 * is read as the true byte length of the plaintext. Empty input is returned as it is.
 */
final public class TeaCipher {
	
	public static final byte[] decrypt( byte[] input, byte[] key ) {

		if( input.length == 0 ) {
			return input;
		} else {
			return toBytes( decryptWords( toWords( input, false ), toWords( key, false ) ), true );
		}
	}

	private static final int[] decryptWords( int[] v, int[] k ) {

		int n = v.length - 1;

		if( n < 1 ) {

			return v;

		} else {

			if( k.length < 4 ) {

				// A key shorter than four words is padded with zero words; mix reads only k[0] to
				// k[3].
				int[] nkey = new int[4];

				System.arraycopy( k, 0, nkey, 0, k.length );
				k = nkey;
			}

			int z = v[n];
			int y = v[0];
			int sum = 0;
			int delta = 0x9e3779b9;
			int _z;
			int p, rounds, e;

			// The round count shrinks as the block grows: 8 bytes give n = 1, so there are 6 + 52
			// / 2 = 32 rounds.
			rounds = 6 + 52 / ( n + 1 );
			// The product wraps around int, but subtracting delta once per round brings sum back
			// to exactly 0, which ends the loop.
			sum = rounds * delta;
			while( sum != 0 ) {
				e = sum >>> 2 & 3;
				for( p = n; p > 0; p-- ) {
					_z = v[p - 1];
					y = v[p] -= mix( sum, y, _z, p, e, k );
				}
				_z = v[n];
				y = v[0] -= mix( sum, y, _z, p, e, k );
				sum = sum - delta;
			}
		}

		return v;
	}

	private static final int mix( int sum, int y, int z, int p, int e, final int[] k ) {
		return ( sum ^ y ) + ( k[e ^ p & 3] ^ z ) ^ ( z >>> 5 ^ y << 2 ) + ( y >>> 3 ^ z << 4 );
	}

	private static final int[] toWords( byte[] bytes, boolean include_length ) {

		int n = ( bytes.length & 3 ) == 0 ? ( bytes.length >>> 2 ) : ( bytes.length >>> 2 ) + 1;
		int[] result;

		if( include_length ) {
			result = new int[n + 1];
			result[n] = bytes.length;
		} else {
			result = new int[n];
		}

		n = bytes.length;

		for( int i = 0; i < n; i++ ) {
			result[i >>> 2] |= ( bytes[i] & 0xff ) << ( ( i & 3 ) << 3 );
		}

		return result;
	}

	private static final byte[] toBytes( int[] words, boolean include_length ) {

		int n = words.length << 2;

		if( include_length ) {
			int m = words[words.length - 1];
			if( m < 0 || m > n )
				return null;
			else
				n = m;
		}

		byte[] result = new byte[n];

		for( int i = 0; i < n; i++ ) {
			result[i] = ( byte ) ( ( words[i >>> 2] >>> ( ( i & 3 ) << 3 ) ) & 0xff );
		}

		return result;
	}
}
