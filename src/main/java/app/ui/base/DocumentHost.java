package app.ui.base;

import app.model.Document;

/**
 * The host of the sale screen (ActMain): its open (parked) documents, its title, and the news that
 * a document reached the backend.
 */
public interface DocumentHost {

    /** The open document with this id, or null. */
    Document getOpenDocument(String documentId);

    /** Drops the document from the open documents. */
    void removeOpenDocument(String documentId);

    /** A finished document was sent; the host forgets it. */
    void onDocumentSent(String documentId);

    /** Sets the title for the current screen and store again. */
    void updateActionBarTitle();
}
