package rs.lib.gl.ui;

/**
 * Scale of the stage and its shared interface texts.
 */
public class StageMetrics {
	public float scale;
	public Texts texts = new Texts();

	public StageMetrics(float scale) {
		this.scale = scale;
	}

	public static class Texts {
		private String myDetailsText = "Details";

		public String getDetailsText() {
			return myDetailsText;
		}

		public void setDetailsText(String value) {
			myDetailsText = value;
		}
	}
}
