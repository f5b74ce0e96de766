/*
 * Flat float array helpers: identity matrices, a 3x3 to 4x4 copy, and the min or max of four
 * values.
 */
package rs.lib.display;

public class MatrixUtil {
	public static float[] identity3() {
		return new float[] {
			1, 0, 0,
			0, 1, 0,
			0, 0, 1
		};
	}
	
	public static float[] identity4() {
		return new float[] {
			1, 0, 0, 0,
			0, 1, 0, 0,
			0, 0, 1, 0,
			0, 0, 0, 1
		};
	}

	/**
	 * Reads only m3[0..5]; they fill the first two rows of m4 with translation at m4[3] and m4[7],
	 * while z and w stay identity.
	 */
	public static void copyMatrix3To4(final float[] m3, final float[] m4) {
		
		m4[15] = 1;m4[14] = 0;m4[13] = 0;m4[12] = 0; 
		m4[11] = 0;m4[10] = 1;m4[9] = 0;m4[8] = 0; 
		m4[07] = m3[5];m4[06] = 0;m4[05] = m3[4];m4[04] = m3[3];
		m4[03] = m3[2];m4[02] = 0;m4[01] = m3[1];m4[00] = m3[0];
		
	}
	
	public static float min4(float a, float b, float c, float d) {
		return Math.min(Math.min(a, b), Math.min(c, d));
	}
	
	public static float max4(float a, float b, float c, float d) {
		return Math.max(Math.max(a, b), Math.max(c, d));		
	}
}
