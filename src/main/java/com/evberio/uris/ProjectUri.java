/*
 * Identifies project paths under an account and reads the project id from the third path segment
 * once, at construction. Project-scoped URIs are built by appending segments to a root made of
 * getAccountRootUri, "projects" and that id. Subpages are classified by inspecting the fourth
 * segment. Comparison with another URI re-parses it through fromUri and checks its type and id,
 * and routing goes to ProjectActivity with clear-top requested.
 */
package com.evberio.uris;

import android.net.Uri;

import com.evberio.activities.ProjectActivity;

import java.util.List;

public class ProjectUri extends BucketUri {
	public static boolean matches(Uri uri) {
		return isBasecampUri(uri) && uri.getPath().matches("/[0-9]+/projects/[0-9]+(.*)?");
	}

	private final int projectId;

	public ProjectUri(Uri uri) {
		super(uri);
		projectId = extractId(uri.getPathSegments().get(2));
	}

	/**
	 * Get the id of the project described in this uri.
	 *
	 * @return the id
	 */
	public int getProjectId() {
		return projectId;
	}

	@Override
	public boolean isWithinSameProject(Uri otherUri) {
		BasecampUri other = fromUri(otherUri);
		// Any URI that does not parse to a ProjectUri or one of its subclasses gives false, and so
		// does one whose project id differs.
		return other instanceof ProjectUri && ((ProjectUri) other).getProjectId() == projectId;
	}

	//region Project Uris
	public Uri getProjectRootUri() {
		return getAccountRootUri().buildUpon().appendPath("projects").appendPath(String.valueOf(projectId)).build();
	}

	public Uri getProjectContainerUri(String containerName) {
		return getProjectRootUri().buildUpon().appendPath(containerName).build();
	}

	public Uri getProjectAccessesUri() {
		return getProjectRootUri().buildUpon().appendPath("accesses").build();
	}

	public Uri getNewProjectAccessUri() {
		return getProjectRootUri().buildUpon().appendPath("accesses").appendPath("new").build();
	}

	public Uri getEditProjectUri() {
		return getProjectRootUri().buildUpon().appendPath("edit").build();
	}

	public Uri getNewMessageUri() {
		return getProjectRootUri().buildUpon().appendPath("messages").appendPath("new").build();
	}

	public Uri getNewEventUri() {
		return getProjectRootUri().buildUpon().appendPath("calendar_events").appendPath("new").build();
	}

	public Uri getNewTodoListUri() {
		return getProjectRootUri().buildUpon().appendPath("todolists").appendPath("new").build();
	}

	public Uri getNewUploadUri() {
		return getProjectRootUri().buildUpon().appendPath("uploads").appendPath("new").build();
	}

	public Uri getNewDocumentUri() {
		return getProjectRootUri().buildUpon().appendPath("documents").appendPath("new").build();
	}
	//endregion

	public boolean isProjectSummaryUri() {
		List<String> pathSegments = uri.getPathSegments();
		// Summary and topics also match deeper paths, while attachments requires exactly four
		// segments, so /1/projects/2/attachments/tagged is an attachment tag URI but not a project
		// attachments URI.
		return pathSegments.size() >= 4 && pathSegments.get(3).equals("summary");
	}

	public boolean isProjectAttachmentsUri() {
		List<String> pathSegments = uri.getPathSegments();
		return pathSegments.size() == 4 && pathSegments.get(3).equals("attachments");
	}

	public boolean isProjectTopicsUri() {
		List<String> pathSegments = uri.getPathSegments();
		return pathSegments.size() >= 4 && pathSegments.get(3).equals("topics");
	}

	public boolean isAttachmentTagUri() {
		List<String> pathSegments = uri.getPathSegments();
		return pathSegments.size() >= 5 && pathSegments.get(3).equals("attachments") && pathSegments.get(4).equals("tagged");
	}

	@Override
	protected Class getActivityClass() {
		return ProjectActivity.class;
	}

	@Override
	protected boolean shouldClearTop() {
		return true;
	}
}
