/*
 * Shows a printable test-result report inside an embedded browser view. createPartControl loads an
 * HTML page from the local Jetty server. Each time a page load completes, refreshContent pushes
 * the stored subject title, trial title, table markup, chart markup and notes into that page
 * through jQuery calls. Callers set those five strings through the setters, and all must be
 * non-null before any load completes. Two JavaScript-callable functions let the page start
 * printing and close the view.
 */
package com.zalrito.mobilityclinic.view;

import com.zalrito.mobilitylab.cs.persistent.Trial;
import com.zalrito.mobilitylab.views.ViewBase;
import com.zalrito.motionstudio.Activator;
import com.zalrito.motionstudio.util.LoggingUtil;

import java.util.Collection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class PrintView extends ViewBase
{
    private Browser browser;
    private int jettyPort;
    private String subjectTitle;
    private String trialTitle;
    private String visDiv;
    private String tableDiv;
    private String notes;
    
    public PrintView() {}
    
    @Override
    public void createPartControl(Composite parent)
    {
        this.parent = parent;
        // master layout
        GridLayout mlayout = new GridLayout(1, false);
        mlayout.marginHeight = 0;
        mlayout.marginWidth = 0;
        parent.setLayout(mlayout);
        // layout data
        GridData mgrid = new GridData(SWT.FILL, SWT.FILL, true, true);
        parent.setLayoutData(mgrid);
        // background color
        parent.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
        // WebKit is requested on Linux and macOS, and other systems get the platform default
        // engine. The name must match exactly, so any other os.name value falls through to the
        // default.
        String os = System.getProperty("os.name");
        if (os.equals("Linux")) {
            browser = new Browser(parent, SWT.WEBKIT);
        } else if (os.equals("Mac OS X")) {
            browser = new Browser(parent, SWT.WEBKIT);
        } else {
            browser = new Browser(parent, SWT.NONE);
        }
        GridData gdata = new GridData(SWT.FILL, SWT.FILL, true, true);
        browser.setLayoutData(gdata);
        browser.setJavascriptEnabled(true);
        
        // load the print report page from the local server
        jettyPort = Activator.getJettyPort();
        // The page path is fixed; only the port varies, read from the activator when the view is
        // created.
        String urlStr = "http://localhost:" + jettyPort + "/mobility_clinic/html/test_results_print.html";
        browser.setUrl(urlStr);
        
        LoggingUtil.logInfo("Browser: "+ browser.getBrowserType());
        LoggingUtil.logInfo("JavaScript enabled: "+ browser.getJavascriptEnabled());
        
        // completed fires after every load, including reloads, so the content is injected again
        // each time the page finishes loading; injecting earlier would target elements that do not
        // exist yet.
        browser.addProgressListener(new ProgressListener() {
            public void completed(ProgressEvent event) {
                refreshContent();
            }
            
            public void changed(ProgressEvent event) {
            }
        });
        
        // Javascript callbacks to print the page and close the preview
        new PrintPage(browser, "printCurrentPage");
        // Each constructor registers a global JavaScript function of the given name on this
        // browser. When the page calls printCurrentPage or closePrintPreview, the matching
        // function method runs on the Java side.
        new ClosePrintPreview(browser, "closePrintPreview");
    }

    public void resetInitialView() {
    }

    public void analysisComplete(Collection<Trial> trials, boolean isRecompute){
    }

    
    class PrintPage extends BrowserFunction {
        Browser browser = null;
        public PrintPage (Browser browser, String name) {
            super(browser, name);
            this.browser = browser; 
        }
        
        public Object function(Object[] arguments) {
            browser.execute("window.print()");
            return null;
        }
    }
    
    
    class ClosePrintPreview extends BrowserFunction {
        Browser browser = null;
        public ClosePrintPreview (Browser browser, String name) {
            super(browser, name);
            this.browser = browser; 
        }
        
        public Object function(Object[] arguments) {
            // Hides this view on the workbench page that hosts it, which closes the preview.
            getViewSite().getPage().hideView(PrintView.this); 
            return null;
        }
    }
    
    
    
    
    /**
     * Each value is placed inside a single-quoted JavaScript literal, so newlines are handled
     * first, because a raw newline inside the literal is a syntax error. escapeJs then handles
     * quotes and backslashes.
     */
    public void refreshContent() {
        browser.execute("$('#print-report-subject-name').text('" + escapeJs(subjectTitle.replace("\n", "")) + "');");
        browser.execute("$('#print-report-trial-title').text('" + escapeJs(trialTitle.replace("\n", "")) + "');");
        
        // The table and chart strings are inserted as HTML with html(), while the titles and notes
        // use text(), so any markup in them is shown literally.
        browser.execute("$('#print-report-table-div').html('" + escapeJs(tableDiv.replace("\n", "")) + "');");
        browser.execute("$('#print-report-vis-div').html('" + escapeJs(visDiv.replace("\n", "")) + "');");
        // Notes keep their word breaks by turning each newline into a space, whereas the other
        // values simply drop newlines.
        browser.execute("$('#print-report-trial-notes').text('" + escapeJs(notes.replace("\n", " ")) + "');");
        
    }

    // escape text for use inside a single-quoted JavaScript string literal; carriage returns are dropped
    private static String escapeJs(String value) {
        // Backslashes are doubled before quotes are escaped; the other order would also double the
        // backslash added for each quote. Example: it's becomes it\'s.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "");
    }

    public String getSubjectTitle() {
        return subjectTitle;
    }


    public void setSubjectTitle(String subjectTitle) {
        this.subjectTitle = subjectTitle;
    }


    public String getTrialTitle() {
        return trialTitle;
    }


    public void setTrialTitle(String trialTitle) {
        this.trialTitle = trialTitle;
    }


    public String getVisDiv() {
        return visDiv;
    }


    public void setVisDiv(String visDiv) {
        this.visDiv = visDiv;
    }


    public String getTableDiv() {
        return tableDiv;
    }


    public void setTableDiv(String tableDiv) {
        this.tableDiv = tableDiv;
    }


    public String getNotes() {
        return notes;
    }


    public void setNotes(String notes) {
        this.notes = notes;
    }
}
