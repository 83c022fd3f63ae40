/*
 * Fetches feature license records with the "GetFeatures" request and shows them in the table. It
 * attaches special renderers to the total-licenses and expiry-date columns. Renderers and column
 * removals are reapplied after every model update because updateModel rebuilds the columns. Both
 * renderers share a base class that handles selection colors and delegates the text to
 * formatLabel.
 */
package com.pelvavel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class JLicStatFeatures extends JTableExt {
    public synchronized void updateTable() {
        JsonRequest.get(new JsonRequester<Feature[]>() {
            public void processResult(Feature[] result) {
                updateModel(Feature.class, result);
                // The number of licenseKey fields declared on Feature, from licenseKey0 through
                // licenseKey5.
                int licenseKeySum=6;
                // Column headers are matched against localized titles, so renderers attach by
                // display name, not by field position.
                for(int i=0; i<getColumnCount(); i++) {
                    if (getColumnName(i).equals(ApplicationResourcesBundle.getText("tab.licstatFeatures.column.totalLicenses"))) {
                        setCellRenderer(i, new JTotalLicensesRenderer());
                    } else if (getColumnName(i).equals(ApplicationResourcesBundle.getText("tab.licstatFeatures.column.expireDate"))) {
                        setCellRenderer(i, new JExpireDateRenderer());
                    }
                    // hide the license key columns
                    if(getColumnName(i).contains(ApplicationResourcesBundle.getText("License Key"))) {                                                                    
                        // Removing the column at index i six times drops that column and the five
                        // that slide into its place. The licenseKey columns are expected to be
                        // consecutive.
                        for(int col = 0; col < licenseKeySum; col++) {
                            removeColumn(getColumnModel().getColumn(i));
                        }
                    }
                }
            }
        }, Feature[].class, "GetFeatures");
    }

    /**
     * Reused as a single label for every cell, as Swing renderers are. Colors are reset on each
     * call before formatLabel, so a subclass's color change does not carry over to the next cell.
     */
    abstract class JLicStatCellRenderer extends JLabel implements TableCellRenderer {

        public Component getTableCellRendererComponent(JTable table, Object obj, boolean isSelected, boolean hasFocus, int row, int column) {
            // Opaque is needed for the background color to be painted at all.
            this.setOpaque(true);
            if (isSelected) {
                    setBackground(table.getSelectionBackground());
                    setForeground(table.getSelectionForeground());
            } else {
                    setBackground(table.getBackground());
                    setForeground(table.getForeground());
            }
            formatLabel(obj);
            return this;
        }
        protected abstract void formatLabel(Object obj);
    }

    class JTotalLicensesRenderer extends JLicStatCellRenderer {
        @Override
        protected void formatLabel(Object obj) {
            Integer totalLicenses = (Integer)obj;
            // The value -1 marks an unlimited pool and is shown as the localized "unlimited" text.
            // Any other value is shown as its number.
            setText((totalLicenses == -1) ? ApplicationResourcesBundle.getText("tab.licstatFeatures.label.totalLicenses.unlimited")
                                          : totalLicenses.toString());
        }
    }
        
    class JExpireDateRenderer extends JLicStatCellRenderer {
        @Override
        protected void formatLabel(Object obj) {
            String expireString = (String)obj;
            // Green is the default color. It is kept for permanent licenses, dates more than 30
            // days out, and unparsable strings.
            setForeground(Color.GREEN);
            setFont(getFont().deriveFont(Font.BOLD));
            if (expireString.equals("-")) {
                expireString = ApplicationResourcesBundle.getText("tab.licstatFeatures.column.expireDate.permanent");
            } else {
                try {
                    // Expects ISO dates such as 2030-01-31. The text "-" is handled above as
                    // permanent.
                    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                    Date expireDate = formatter.parse(expireString);
                    // The conversion truncates toward zero. For an expiry at local midnight 8 days
                    // ahead and a current time of noon, 7.5 days becomes 7, which is shown red.
                    // Past dates give negative values and are also red.
                    long daysDiff = TimeUnit.DAYS.convert(expireDate.getTime() - new Date().getTime(),
                                                          TimeUnit.MILLISECONDS);
                    if (daysDiff <= 7) setForeground(Color.RED);
                    else if (daysDiff <= 30) setForeground(Color.ORANGE);
                } catch (ParseException ex) {
                    // An unparsable date is logged and shown as its raw text in bold green.
                    Logger.getLogger(JLicStatFeatures.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            setText(expireString);
        }
    } 

    /**
     * The public fields mirror the JSON response. Their names and order presumably drive the
     * table's columns through updateModel.
     */
    class Feature {
        public String feature;
        public String version;
        public String vendor;
        public String keyType;
        public String shareCode;
        public String startDate;
        public String expireDate;
        public String licenseType;
        public Integer total;
        public Integer used;
        public Integer borrowed;
        public Integer licenseKey0;
        public Integer licenseKey1;
        public Integer licenseKey2;
        public Integer licenseKey3;
        public Integer licenseKey4;
        public Integer licenseKey5;
    }
}
