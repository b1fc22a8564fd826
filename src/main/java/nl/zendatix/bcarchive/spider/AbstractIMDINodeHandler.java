package nl.zendatix.bcarchive.spider;

import nl.zendatix.util.OurURL;

/**
 * Abstract default implementation of IMDINodeHandler.
 * Passes through everything
 */
public class AbstractIMDINodeHandler implements IMDINodeHandler {

    /**
     * Abstract handler for Corpus IMDI file.
     */
    @Override
    public boolean handleCorpus(OurURL imdifile, OurURL parent) {
        // Every callback does nothing and returns true, so a subclass overrides only the events it
        // needs and inherits this pass-through for the rest.
        return true;
    }

    /**
     * Abstract handler for Session IMDI file.
     */
    @Override
    public boolean handleSession(OurURL imdifile, OurURL corpus) {
        return true;
    }

    /**
     * Abstract handler for Lexicon IMDI file.
     */
    @Override
    public boolean handleLexicon(OurURL imdifile, OurURL parent) {
        return true;
    }

    /**
     * Abstract handler for Catalogue IMDI file.
     */
    @Override
    public boolean handleCatalogue(OurURL imdifile, OurURL parent) {
        return true;
    }

    /**
     * Abstract handler for IMDI media file from Session file (IMDI file).
     */
    @Override
    public boolean handleMediaFile(OurURL session, OurURL resource, String path, OurURL corpus) {
        return true;
    }

    /**
     * Abstract handler for IMDI written resource from Session file (IMDI file).
     */
    @Override
    public boolean handleWrittenResource(OurURL session, OurURL resource, String path, OurURL corpus) {
        return true;
    }

    /**
     * Abstract handler for IMDI lexicon resource from Session file (IMDI file).
     */
    @Override
    public boolean handleLexiconResource(OurURL session, OurURL resource, String path, OurURL corpus) {
        return true;
    }

    /**
     * Abstract handler for external 'info' file from Session file.
     */
    @Override
    public boolean handleInfoFile(OurURL session, OurURL resource, String path, OurURL corpus) {
        return true;
    }

    /**
     * Abstract handler for broken link from Corpus file.
     */
    @Override
    public boolean handleLinkError(OurURL file, OurURL parent) {
        // Error callbacks also return true by default; the caller decides what a true result means
        // for a broken link or a file that failed to parse.
        return true;
    }

    /**
     * Abstract handler for parse error in Session file.
     */
    @Override
    public boolean handleParseError(OurURL file, OurURL parent) {
        return true;
    }
}
