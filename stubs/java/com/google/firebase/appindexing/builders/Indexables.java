// Stand-in for Firebase App Indexing (com.google.firebase.appindexing), which no package registry
// serves: builds an index entry of a document, from its name and URL.
package com.google.firebase.appindexing.builders;

import com.google.firebase.appindexing.Indexable;

public class Indexables {
	public static class DocumentBuilder {
		private String myName;
		private String myUrl;

		public DocumentBuilder setName(String name) {
			myName = name;
			return this;
		}

		public DocumentBuilder setUrl(String url) {
			myUrl = url;
			return this;
		}

		public Indexable build() {
			final String name = myName;
			final String url = myUrl;
			return new Indexable() {
				@Override
				public String getName() {
					return name;
				}

				@Override
				public String getUrl() {
					return url;
				}
			};
		}
	}

	public static DocumentBuilder digitalDocumentBuilder() {
		return new DocumentBuilder();
	}
}
