/*
 * Checks how DocumentAnalyzer behaves when cancel is called before parse or from another thread
 * while parse runs, and when reading the document throws. The tests expect parse and every later
 * call to rethrow the very same exception object, and expect the source to end up closed. Source
 * hooks into getHeaderFooterKeys to inject the cancel or the failure, so the tests rely on parse
 * calling that method while it reads. Each test builds its own Source and analyzer, and none of
 * them share state.
 */
package com.inet.docx;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.docx.document.DocumentAnalyzer;
import com.inet.docx.document.elements.subelements.Field.FieldNames;
import com.inet.docx.xwpf.XWPFDocumentOwnImpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;

/** DocumentAnalyzer.cancel before and while parse runs, and a parse that fails. */
class CancellationTest {

    /** A source that records its closing and, once armed, has another thread cancel the analysis. */
    private static final class Source extends XWPFDocumentOwnImpl {
        /**
         * Set by the test before parse and only read inside getHeaderFooterKeys; while it is null,
         * reading goes on without a cancel.
         */
        final AtomicReference<DocumentAnalyzer> cancelWhileReading = new AtomicReference<>();
        /**
         * Checked before the cancel hook, so a source armed with a failure throws it and never
         * triggers a cancel.
         */
        RuntimeException failWhileReading;
        /**
         * The cancel may run close on the canceller thread, and join in getHeaderFooterKeys orders
         * that write before the test thread reads this flag.
         */
        boolean closed;

        Source() throws IOException {
            super(new ByteArrayInputStream(bytes()));
        }

        /**
         * Static because the bytes are needed in the super constructor call, before any instance
         * field exists; the package holds one paragraph with the text "text".
         */
        private static byte[] bytes() {
            XWPFDocument doc = new XWPFDocument();
            doc.createParagraph().createRun().setText("text");
            return Docs.bytes(doc);
        }

        @Override
        public Set<String> getHeaderFooterKeys() {
            if (failWhileReading != null) {
                throw failWhileReading;
            }
            DocumentAnalyzer analyzer = cancelWhileReading.get();
            if (analyzer != null) {
                // The parsing thread waits for the whole cancel to finish on another thread, so
                // the cancel always lands in the middle of parse and not at some racy moment.
                Thread canceller = new Thread(analyzer::cancel);
                canceller.start();
                try {
                    canceller.join();
                } catch (InterruptedException ex) {
                    // Keeps the interrupt status set instead of swallowing it.
                    Thread.currentThread().interrupt();
                }
            }
            // Reading goes on normally after the cancel, so parse itself has to notice that it was
            // cancelled.
            return super.getHeaderFooterKeys();
        }

        @Override
        public void close() throws IOException {
            closed = true;
            super.close();
        }
    }

    /**
     * assertSame on every call shows that the analyzer stores its first CancellationException and
     * rethrows that same object. It does not create a new one per call, and a second parse does
     * not start over.
     */
    private static void assertCancelledForGood(DocumentAnalyzer analyzer, Source source) {
        CancellationException first = assertThrows(CancellationException.class, analyzer::parse);
        assertSame(first, assertThrows(CancellationException.class, analyzer::getPages));
        assertSame(first, assertThrows(CancellationException.class, () -> analyzer.getValue(FieldNames.TITLE)));
        assertSame(first, assertThrows(CancellationException.class, analyzer::parse));
        assertTrue(source.closed);
    }

    @Test
    void cancelBeforeParse() throws IOException {
        Source source = new Source();
        DocumentAnalyzer analyzer = new DocumentAnalyzer(source);
        // A cancel before any parse is already expected to close the source, before parse is ever
        // called.
        analyzer.cancel();
        assertTrue(source.closed);
        assertCancelledForGood(analyzer, source);
    }

    @Test
    void cancelWhileParsing() throws IOException {
        Source source = new Source();
        DocumentAnalyzer analyzer = new DocumentAnalyzer(source);
        // Arms the hook, so that the cancel happens while parse reads the header and footer keys.
        source.cancelWhileReading.set(analyzer);
        try {
            assertCancelledForGood(analyzer, source);
        } finally {
            // the cancel interrupts the parsing thread, which is this one
            Thread.interrupted();
        }
    }

    @Test
    void failedParseRethrowsItsFailure() throws IOException {
        Source source = new Source();
        // The failure is thrown from inside parse; the same instance must come back from parse and
        // from getPages.
        source.failWhileReading = new IllegalStateException("broken part");
        DocumentAnalyzer analyzer = new DocumentAnalyzer(source);
        assertSame(source.failWhileReading, assertThrows(IllegalStateException.class, analyzer::parse));
        assertSame(source.failWhileReading, assertThrows(IllegalStateException.class, analyzer::getPages));
        assertTrue(source.closed);
        // a cancel after the failure changes nothing
        analyzer.cancel();
        assertSame(source.failWhileReading, assertThrows(IllegalStateException.class, analyzer::parse));
    }
}
