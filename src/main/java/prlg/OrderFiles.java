/*
 * Converts between the program's files and its data objects without any Swing code. readExcelRows
 * feeds readExcelStimuli to build a Stimuli. Text read by readTextRows feeds readOrders to build
 * RandomOrder objects. presentationRows interleaves filler trials into an order and feeds both
 * writeTextOrder and writeWorkbook. exportBatch drives any Writer over many output files and asks
 * what to do about files that already exist.
 */
package prlg;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.IntFunction;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * File-format helpers for input and output that do not require Swing components.
 */
final class OrderFiles {
    private OrderFiles() { }

    /** Reads the displayed values from the first worksheet. */
    static List<List<String>> readExcelRows(File file) throws IOException {
        // Returns the trimmed text of every non-blank row in the first sheet, each padded to the
        // sheet's widest row.
        try (FileInputStream input = new FileInputStream(file); XSSFWorkbook workbook = new XSSFWorkbook(input)) {
            if (workbook.getNumberOfSheets() == 0) throw new IOException("Workbook has no sheets.");
            XSSFSheet sheet = workbook.getSheetAt(0);
            int width = 0;
            // getLastCellNum is one past the last cell index, so width becomes the column count of
            // the widest row, and every row later gets that many values.
            for (Row row : sheet) width = Math.max(width, row.getLastCellNum());
            // The formatter returns cell text as Excel would display it, using evaluated results
            // for formulas; an absent cell yields an empty string.
            DataFormatter formatter = new DataFormatter(Locale.ROOT);
            XSSFFormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
            List<List<String>> rows = new ArrayList<>();
            for (Row row : sheet) {
                List<String> values = new ArrayList<>();
                for (int col = 0; col < width; col++)
                    values.add(formatter.formatCellValue(row.getCell(col), evaluator).trim());
                // Rows whose cells are all empty are dropped.
                if (values.stream().anyMatch(value -> !value.isEmpty())) rows.add(values);
            }
            if (rows.isEmpty()) throw new IOException("Workbook contains no data.");
            return rows;
        } catch (IllegalArgumentException exception) {
            throw new IOException("Invalid workbook: " + exception.getMessage(), exception);
        }
    }

    /** Converts Excel rows into a {@link Stimuli} object. */
    static Stimuli readExcelStimuli(MyApp app, File file, boolean hasHeader, String separator)
            throws IOException {
        // Either takes the first row as the header or makes up names. With three columns and no
        // header, the names are Column1, Column2 and Column3.
        List<List<String>> rows = readExcelRows(file);
        List<String> header = new ArrayList<>();
        int start = hasHeader ? 1 : 0;
        if (hasHeader) header.addAll(rows.get(0));
        else for (int i = 0; i < rows.get(0).size(); i++) header.add("Column" + (i + 1));
        // Blank names are filled in before the duplicate check, so the header ["Column2", ""]
        // becomes ["Column2", "Column2"] and is rejected.
        for (int i = 0; i < header.size(); i++) if (header.get(i).isEmpty()) header.set(i, "Column" + (i + 1));
        if (new HashSet<>(header).size() != header.size()) throw new IOException("Duplicate column names.");
        // When there is no itemNr column, one is put first, and each data row gets a 1-based
        // sequence number as its id.
        boolean added = !header.contains("itemNr");
        if (added) header.add(0, "itemNr");
        // Checked after the header row is set aside: a header-only workbook has start equal to the
        // row count.
        if (start == rows.size()) throw new IOException("Workbook contains only a header.");

        Stimuli stimuli = new Stimuli(app);
        stimuli.setSeparator(separator);
        stimuli.setHeader(header);
        Set<String> identifiers = new HashSet<>();
        // Looked up after any insertion, so it is 0 when itemNr was added.
        int idColumn = header.indexOf("itemNr");
        for (int row = start; row < rows.size(); row++) {
            List<String> item = new ArrayList<>(rows.get(row));
            if (added) item.add(0, Integer.toString(row - start + 1));
            String id = item.get(idColumn);
            // Set.add returns false on a repeat, so an empty or repeated id stops the whole load.
            if (id.isEmpty() || !identifiers.add(id))
                throw new IOException("Missing or duplicate itemNr: " + id);
            stimuli.add(item);
        }
        stimuli.setFileName(file.getName());
        return stimuli;
    }

    /** Reads a delimited file while preserving empty fields. */
    static List<List<String>> readTextRows(Reader reader, String separator) throws IOException {
        // Produces one list of trimmed fields per non-blank line.
        List<List<String>> rows = new ArrayList<>();
        BufferedReader input = reader instanceof BufferedReader buffered ? buffered
            : new BufferedReader(reader);
        String line;
        while ((line = input.readLine()) != null) {
            if (line.isBlank()) continue;
            // The limit of -1 keeps trailing empty fields: "a;;" split on ";" gives three fields.
            // The separator is treated as a regular expression.
            rows.add(new ArrayList<>(Arrays.stream(line.split(separator, -1))
                    .map(String::trim).toList()));
        }
        return rows;
    }

    /** Converts raw rows into one or more random orders. */
    static List<RandomOrder> readOrders(MyApp app, Stimuli stimuli, List<List<String>> rows)
            throws IOException {
        // Groups item rows by listNr and maps each itemNr to its stimulus index; each resulting
        // group becomes one RandomOrder.
        if (rows.isEmpty()) throw new IOException("Order file is empty.");
        List<String> header = rows.get(0);
        int itemColumn = header.indexOf("itemNr");
        int listColumn = header.indexOf("listNr");
        if (itemColumn < 0) throw new IOException("Order file has no itemNr column.");
        // Insertion order keeps lists in the order their listNr first appears.
        Map<String, List<String>> parts = new LinkedHashMap<>();
        for (int row = 1; row < rows.size(); row++) {
            List<String> item = rows.get(row);
            if (item.size() != header.size()) throw new IOException("Incorrect column count on row " + (row + 1));
            String id = item.get(itemColumn);
            // Rows with a blank itemNr, such as filler rows written by presentationRows, are
            // skipped.
            if (id.isEmpty()) continue;
            // Without a listNr column, every row belongs to list "1".
            String listNr = listColumn < 0 ? "1" : item.get(listColumn);
            try {
                String index = Integer.toString(stimuli.getItemIndex(id));
                parts.computeIfAbsent(listNr, ignored -> new ArrayList<>()).add(index);
            } catch (IllegalArgumentException exception) {
                throw new IOException("Row " + (row + 1) + ": " + exception.getMessage(), exception);
            }
        }
        if (parts.isEmpty()) throw new IOException("No stimulus orders found.");
        List<RandomOrder> orders = new ArrayList<>();
        for (Map.Entry<String, List<String>> entry : parts.entrySet()) {
            List<String> indices = entry.getValue();
            // Each list must be a permutation: with three stimuli, [0, 2, 2] fails the duplicate
            // test and [0, 1] fails the size test.
            if (indices.size() != stimuli.getNrOfItems() || new HashSet<>(indices).size() != indices.size())
                throw new IOException("List " + entry.getKey() + " must contain each stimulus exactly once.");
            orders.add(new RandomOrder(app, stimuli, indices));
        }
        return orders;
    }

    /** Builds one presentation list, inserting a filler row after every block size trials. */
    static List<List<String>> presentationRows(RandomOrder order, List<?> fillers, int blockSize) {
        // A blockSize of 0 or less means no fillers; a positive blockSize requires at least one
        // filler row.
        List<List<String>> rows = new ArrayList<>();
        // Validate filler rows completely before building any presentation row.
        List<List<String>> fillerRows = new ArrayList<>();
        if (blockSize > 0) {
            if (fillers == null || fillers.isEmpty()) throw new IllegalArgumentException("Filler file is empty.");
            List<String> header = order.getStimuli().getHeader();
            // Filler rows may leave out the SameDifferent_ columns, so two widths are accepted:
            // the full header, or the header without those columns.
            int fillerColumns = (int) header.stream().filter(column -> !column.startsWith("SameDifferent_")).count();
            int itemColumn = header.indexOf("itemNr");
            for (Object rawFiller : fillers) {
                List<String> filler = new ArrayList<>(Arrays.asList(rawFiller.toString()
                        .split(order.getStimuli().separator, -1)));
                if (filler.size() != fillerColumns && filler.size() != header.size())
                    throw new IllegalArgumentException("Filler rows must have the same columns as the stimulus file (including a blank itemNr).");
                if (!filler.get(itemColumn).isBlank())
                    throw new IllegalArgumentException("Filler itemNr must be blank.");
                filler.set(itemColumn, "");
                while (filler.size() < header.size()) filler.add("");
                fillerRows.add(filler);
            }
        }
        int fillerIndex = 0;
        for (int i = 0; i < order.numberOfItems(); i++) {
            rows.add(new ArrayList<>(order.getRandomOrder().get(i)));
            // A filler follows every blockSize-th item except the last. With 10 items and
            // blockSize 4, fillers follow items 4 and 8. The modulo cycles through them, so with
            // two fillers the third insertion reuses the first.
            if (blockSize > 0 && (i + 1) % blockSize == 0 && i + 1 < order.numberOfItems())
                rows.add(new ArrayList<>(fillerRows.get(fillerIndex++ % fillerRows.size())));
        }
        return rows;
    }

    /** Writes one text presentation list. */
    static void writeTextOrder(PrintStream output, RandomOrder order, int listNr, String separator,
            List<?> fillers, int blockSize) {
        // Each line holds a 1-based presentation number, the row's values and then listNr, all
        // joined by the separator; fillers take presentation numbers too.
        List<List<String>> rows = presentationRows(order, fillers, blockSize);
        for (int i = 0; i < rows.size(); i++) {
            output.print(i + 1);
            for (String value : rows.get(i)) output.print(separator + value);
            output.println(separator + listNr);
        }
    }

    /** Writes one presentation list as an Excel workbook. */
    static void writeWorkbook(RandomOrder order, File file, int listNr, List<?> fillers,
            int blockSize) throws IOException {
        // Uses the same layout as the text output: presNr first, the stimulus columns, and listNr
        // last, with presNr and listNr written as numeric cells.
        List<List<String>> rows = presentationRows(order, fillers, blockSize);
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet("Sheet1");
            List<String> header = new ArrayList<>(order.getStimuli().getHeader());
            header.add(0, "presNr");
            header.add("listNr");
            Row headerRow = sheet.createRow(0);
            for (int col = 0; col < header.size(); col++)
                headerRow.createCell(col).setCellValue(header.get(col));
            for (int row = 0; row < rows.size(); row++) {
                Row excelRow = sheet.createRow(row + 1);
                excelRow.createCell(0).setCellValue(row + 1);
                List<String> values = rows.get(row);
                for (int col = 0; col < values.size(); col++)
                    excelRow.createCell(col + 1).setCellValue(values.get(col));
                excelRow.createCell(values.size() + 1).setCellValue(listNr);
            }
            // The workbook is written to disk only after every row is in place; an existing file
            // is replaced.
            try (FileOutputStream output = new FileOutputStream(file)) { workbook.write(output); }
        }
    }

    /** User's choice for an existing output file */
    enum Overwrite { YES, NO, YES_TO_ALL, NO_TO_ALL, CANCEL }

    /**
     * Writes the output for batch position index to the given file.
     */
    @FunctionalInterface
    interface Writer {
        void write(File file, int index) throws IOException;
    }

    /** Writes all outputs, honouring cancellation and a "to all" overwrite decision. */
    static int exportBatch(File folder, int count, IntFunction<String> filename,
            Function<File, Overwrite> confirm, Writer writer) throws IOException {
        // Returns how many files were written. Once YES_TO_ALL or NO_TO_ALL is chosen, confirm is
        // not called again. If files 1 and 3 of three exist and the answer at file 1 is NO_TO_ALL,
        // file 3 is skipped without asking and 1 is returned.
        Overwrite remembered = null;
        int saved = 0;
        for (int i = 0; i < count; i++) {
            File file = new File(folder, filename.apply(i));
            if (file.exists()) {
                Overwrite answer = remembered != null ? remembered : confirm.apply(file);
                // Cancel stops the batch at once; files already written stay and are counted.
                if (answer == Overwrite.CANCEL) return saved;
                if (answer == Overwrite.YES_TO_ALL || answer == Overwrite.NO_TO_ALL)
                    remembered = answer;
                if (answer == Overwrite.NO || answer == Overwrite.NO_TO_ALL) continue;
            }
            // An exception from the writer ends the batch; earlier files remain on disk.
            writer.write(file, i);
            saved++;
        }
        return saved;
    }
}
