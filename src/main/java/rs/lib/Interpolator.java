/*
 * Maps x to a value by finding the pair of sample points around x. It hands the two y values and
 * the fractional position between them to doInterpolate, which subclasses supply; the base version
 * returns null. Points must be non-empty and sorted by ascending x, and each search starts from
 * the last index used.
 */
package rs.lib;

import java.util.ArrayList;
import java.util.Collections;

import rs.lib.util.Utils;

public class Interpolator {
	protected ArrayList<Float> myXVector;
	protected ArrayList<Object> myYVector;
	protected int myIndex;

	public Interpolator(InterpolationPoint[] values) {
		if (values != null) {
			setInput(values);
		}

	}

	public final void setInput(InterpolationPoint[] values) {
		this.myXVector = new ArrayList<>();
		this.myYVector = new ArrayList<>();

		for (int n = 0; n < values.length; ++n) {
			InterpolationPoint value = values[n];
			this.myXVector.add(value.x);
			this.myYVector.add(value.y);
		}

		this.myIndex = this.myXVector.size() / 2;
	}

	public final Object get(float x) {
		int index = this.myIndex;
		float xVal;

		// An x below the first point returns the first y, and an x at or past the last point
		// returns the last y, with no interpolation. With x values 0, 10, 20 and a cached index of
		// 1, get(15) walks right to index 2 and passes relative 0.5 between the y values at 10 and
		// 20.
		for (xVal = this.myXVector.get(index); x < xVal; xVal = this.myXVector.get(index)) {
			if (index == 0) {
				return this.myYVector.get(index);
			}

			--index;
			this.myIndex = index;
		}

		int n = this.myXVector.size();

		while (x >= xVal) {
			++index;
			if (index == n) {
				return this.myYVector.get(n - 1);
			}

			xVal = this.myXVector.get(index);
			this.myIndex = index - 1;
		}

		float x1 = this.myXVector.get(index - 1);
		float x2 = xVal;
		float relative = (x - x1) / (x2 - x1);
		Object y1 = this.myYVector.get(index - 1);
		Object y2 = this.myYVector.get(index);
		return this.doInterpolate(relative, y1, y2);
	}

	public final ArrayList<Float> getXVector() {
		return this.myXVector;
	}

	public final ArrayList<Object> getYVector() {
		return this.myYVector;
	}

	public static void sort (ArrayList<Float> x) {
		Collections.sort(x, (i, j) -> Utils.compare(i, j));
	}

	protected Object doInterpolate(float relative, Object first, Object second) {
		return null;
	}
}
