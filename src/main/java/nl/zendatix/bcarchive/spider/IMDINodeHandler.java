package nl.zendatix.bcarchive.spider;

import nl.zendatix.util.OurURL;

/**
 * Interface of callback handler passed to IMDI traverser (making it an iterator
 * does not work, since the spider is much more complicated than just an
 * iterator).
 */
public interface IMDINodeHandler {

    /**
     * Callback handler for Corpus IMDI file.
     */
    boolean handleCorpus(OurURL imdifile, OurURL parent);

    /**
     * Callback handler for Session IMDI file.
     */
    boolean handleSession(OurURL imdifile, OurURL corpus);

    /**
     * Callback handler for Lexicon IMDI file.
     */
    boolean handleLexicon(OurURL imdifile, OurURL parent);

    /**
     * Callback handler for Catalogue IMDI file.
     */
    boolean handleCatalogue(OurURL imdifile, OurURL parent);

    /**
     * Callback handler for IMDI media file from Session file (IMDI file).
     */
    boolean handleMediaFile(OurURL session, OurURL resource,
                            String path, OurURL corpus);

    /**
     * Callback handler for IMDI written resource from Session file (IMDI file).
     */
    boolean handleWrittenResource(OurURL session, OurURL resource,
                                  String path, OurURL corpus);

    /**
     * Callback handler for IMDI lexicon resource from Session file (IMDI file).
     */
    boolean handleLexiconResource(OurURL session, OurURL resource,
                                  String path, OurURL corpus);

    /**
     * Callback handler for external 'info' file from Session file.
     */
    boolean handleInfoFile(OurURL session, OurURL resource,
                           String path, OurURL corpus);

    /**
     * Callback handler for broken link from Corpus file.
     */
    boolean handleLinkError(OurURL file, OurURL parent);

    /**
     * Callback handler for parse error in Session file.
     */
    boolean handleParseError(OurURL file, OurURL parent);
}
