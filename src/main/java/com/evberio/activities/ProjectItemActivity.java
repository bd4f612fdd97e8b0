package com.evberio.activities;

/**
 * Message, document, file or forward of a project, shown from its ProjectItemUri.
 */
public class ProjectItemActivity extends BucketItemActivity {
}
