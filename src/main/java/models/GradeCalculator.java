/*
 * Turns gradebook cells held in the shared GlobalVar singleton into column statistics,
 * per-category point totals, overall percents, letter grades, cell colors and locale-formatted
 * text. A cell is a string: a custom grade label from the current class, one of the tokens
 * MISSING, ABSENT or EXEMPT, a blank, or a number of points. Most methods resolve these same cases
 * in the same way, with a label worth its percent of the item's maxPoints. The current class is
 * always read as globals.classList.get(globals.currentClass.selectedIndex), so that index must be
 * valid before any call. toStoredValue and getDisplayValue convert between on-screen text and the
 * stored form, and formatNumber relies on the decimalSeparator field that getDisplayValue sets
 * just before calling it.
 */
package models;

import android.content.Context;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import com.apps.ips.teacheraidepro4.GlobalVar;
import com.apps.ips.teacheraidepro4.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

public class GradeCalculator {

    /**
     * Shared singleton holding the class list, the termList rows, the seatingList columns and the
     * reportList color bands that every computation reads.
     */
    public GlobalVar globals = GlobalVar.getInstance();
    /**
     * Locale decimal separator as a one-character string, refreshed by toStoredValue,
     * getDisplayValue and formatDecimal and read by formatNumber, which does not set it itself.
     */
    public String decimalSeparator;

    /**
     * Works in two passes over termList: the first counts the usable cells so the values array can
     * be sized exactly, and the second fills it, so both passes must accept exactly the same
     * cells. Blank, EXEMPT, MISSING and ABSENT cells, and text that neither matches a label nor
     * parses, are left out. Example with maxPoints 10: cells 8, 6 and a label worth 85% give
     * values 6, 8 and 8.5, so the count is 3, median 8, mean 7.5, percent 75 and standard
     * deviation about 1.08.
     */
    public float[] computeColumnStats(int columnIndex) {
        String[] results1 = new String[GlobalVar.termList.size()];
        int valueCount = 0;
        for (int orderIndex = 0; orderIndex < GlobalVar.termList.size(); orderIndex++) {
            int termIndex = orderIndex;
            // Each seatingList entry keeps rows of [key, value]; only the first row whose key
            // equals this termList id is used, and a missing row counts as a blank cell.
            List<List<String>> rows = globals.seatingList.get(columnIndex).data.stream()
                    .filter(c -> {
                        return c.get(0).equals(globals.termList.get(termIndex).id);
                    })
                    .collect(Collectors.toList());
            if (rows.size() > 0) {
                results1[orderIndex] = rows.get(0).get(1);
            } else {
                results1[orderIndex] = "";
            }
            if (!results1[orderIndex].equals("EXEMPT") && !results1[orderIndex].equals("") && !results1[orderIndex].equals("MISSING") && !results1[orderIndex].equals("ABSENT")) {
                boolean valid = false;
                // A label match is counted without breaking out of the loop, so a value that
                // matches two labels is counted twice here and also filled twice in the second
                // pass.
                for (int itemPriceIndex = 0; itemPriceIndex < globals.classList.get(globals.currentClass.selectedIndex).customGrades.size(); itemPriceIndex++) {
                    if (results1[orderIndex].equals(globals.classList.get(globals.currentClass.selectedIndex).customGrades.get(itemPriceIndex).label)) {
                        valueCount++;
                        valid = true;
                    }
                }
                // Only text that is not a label is tried as a plain number; whatever
                // Float.parseFloat rejects is silently skipped.
                if (!valid) {
                    try {
                        Float.parseFloat(results1[orderIndex]);
                        valueCount++;
                    } catch (NumberFormatException ignored) {

                    }
                }
            }
        }

        // Every statistic stays 0 when no cell is usable, so an empty column returns {0, 0, 0, 0,
        // 0}.
        float median = 0;
        float mean = 0;
        float percent = 0;
        float sd = 0;
        int valueIndex = 0;

        if (valueCount > 0) {
            float[] values = new float[valueCount];
            // The token checks from the first pass are not repeated here; the tokens and blanks
            // drop out because they match no label and fail to parse.
            for (int orderIndex = 0; orderIndex < GlobalVar.termList.size(); orderIndex++) {
                boolean valid = false;
                for (int itemPriceIndex = 0; itemPriceIndex < globals.classList.get(globals.currentClass.selectedIndex).customGrades.size(); itemPriceIndex++) {
                    if (results1[orderIndex].equals(globals.classList.get(globals.currentClass.selectedIndex).customGrades.get(itemPriceIndex).label)) {
                        // A label becomes points on this column's scale: a 90% label on a 20-point
                        // item stores 18.
                        values[valueIndex] = (float) (globals.classList.get(globals.currentClass.selectedIndex).customGrades.get(itemPriceIndex).percent * globals.seatingList.get(columnIndex).maxPoints / 100.0);
                        valueIndex++;
                        valid = true;
                    }
                }
                if (!valid) {
                    try {
                        values[valueIndex] = Float.parseFloat(results1[orderIndex]);
                        valueIndex++;
                    } catch (NumberFormatException ignored) {

                    }
                }
            }
            float total = 0;
            for (int sumIndex = 0; sumIndex < valueIndex; sumIndex++) {
                total += values[sumIndex];
            }
            // valueIndex equals valueCount once the second pass has filled every slot, so this is
            // the plain mean.
            mean = total / (float) valueIndex;
            // maxPoints is truncated to an int before the division, so a 7.5-point column is
            // treated as 7 points when the percent is computed.
            percent = 100 * mean / (int) globals.seatingList.get(columnIndex).maxPoints;
            // Sorting happens after the mean is taken and only reorders values, which the median
            // needs and the sum does not.
            Arrays.sort(values);
            if (values.length % 2 == 0) {
                median = (values[values.length / 2 - 1] + values[values.length / 2]) / 2;
            } else {
                median = values[values.length / 2];
            }
            // Sums squared deviations from the mean; dividing by the count rather than count minus
            // one gives the population standard deviation.
            for (int sdIndex = 0; sdIndex < values.length; sdIndex++) {
                sd += (values[sdIndex] - mean) * (values[sdIndex] - mean);
            }
            sd = (float) Math.sqrt(sd / (float) valueIndex);
        }

        // count, median, mean, mean as percent of the column's points, standard deviation
        return new float[]{valueIndex, median, mean, percent, sd};
    }

    /**
     * For the termList row at rowIndex, adds up earned and possible points across every
     * seatingList column, grouped by the category whose title equals the column's category. A
     * label adds its percent of maxPoints, a number adds itself, and MISSING or ABSENT add only to
     * the possible points. Blank, EXEMPT and non-numeric cells add to neither total. startTime and
     * endTime are not read.
     */
    public float[] computeRowStats(int rowIndex, long startTime, long endTime) {
        List<Price> categoryList = globals.classList.get(globals.currentClass.selectedIndex).categories;
        List<ItemPrice> itemPriceList = globals.classList.get(globals.currentClass.selectedIndex).customGrades;
        float[] resultSet = new float[categoryList.size()];
        float[] possibleSet = new float[categoryList.size()];

        for (int idx1 = 0; idx1 < categoryList.size(); idx1++) {
            resultSet[idx1] = 0;
            possibleSet[idx1] = 0;
            for (int idx2 = 0; idx2 < globals.seatingList.size(); idx2++) {
                // Columns are matched to categories by exact title text, so a column whose
                // category matches no title adds to no total.
                if (globals.seatingList.get(idx2).category.equals(categoryList.get(idx1).title)) {
                    List<List<String>> rows = globals.seatingList.get(idx2).data.stream()
                            .filter(c -> {
                                return c.get(0).equals(globals.termList.get(rowIndex).id);
                            })
                            .collect(Collectors.toList());
                    String cellValue = "";
                    if (rows.size() > 0) {
                        cellValue = rows.get(0).get(1);
                    }
                    // found stops at the first label that matches, so each cell is counted at most
                    // once even when labels repeat.
                    boolean found = false;
                    for (int itemPriceIndex = 0; itemPriceIndex < itemPriceList.size(); itemPriceIndex++) {
                        if (!found) {
                            if (cellValue.equals(itemPriceList.get(itemPriceIndex).label)) {
                                // Example: a label worth 80% on a 25-point column adds 20 earned
                                // and 25 possible.
                                resultSet[idx1] += itemPriceList.get(itemPriceIndex).percent * globals.seatingList.get(idx2).maxPoints / 100.0;
                                possibleSet[idx1] += globals.seatingList.get(idx2).maxPoints;
                                found = true;
                            }
                        }
                    }
                    if (!found) {
                        // A MISSING or ABSENT cell counts as zero earned out of the full
                        // maxPoints, which lowers the category's percent, whereas EXEMPT falls
                        // through to the numeric check, fails it and is skipped.
                        if (!cellValue.equals("MISSING") && !cellValue.equals("ABSENT")) {
                            if (isNumeric(cellValue)) {
                                // The value is trimmed before parsing; isNumeric also accepts what
                                // Float.parseFloat accepts, such as "2.5f" or "NaN".
                                resultSet[idx1] += Float.parseFloat(cellValue.trim());
                                possibleSet[idx1] += globals.seatingList.get(idx2).maxPoints;
                            }
                        } else {
                            possibleSet[idx1] += globals.seatingList.get(idx2).maxPoints;
                        }
                    }
                }
            }
        }
        // earned and possible points per category, interleaved
        float[] returnSet = new float[categoryList.size() * 2];
        for (int idx1 = 0; idx1 < categoryList.size(); idx1++) {
            returnSet[2 * idx1] = resultSet[idx1];
            returnSet[2 * idx1 + 1] = possibleSet[idx1];
        }
        return returnSet;
    }

    /**
     * Converts what the user typed into the stored form that every other method reads. Labels are
     * checked first and kept as they are, so a label that reads the same as a localized token
     * stays a label. The localized missing, absent and exempt strings become the fixed tokens
     * MISSING, ABSENT and EXEMPT. Other non-empty text is kept with its commas normalised, and
     * blank input returns "".
     */
    public String toStoredValue(Context context, String cellValue) {
        // Read from the default locale on every call, so the decision below follows the device's
        // current settings.
        decimalSeparator = DecimalFormatSymbols.getInstance(Locale.getDefault()).getDecimalSeparator() + "";
        String finalValue = "";
        boolean isLabel = false;
        String labelValue = "";
        for (int itemPriceCount = 0; itemPriceCount < globals.classList.get(globals.currentClass.selectedIndex).customGrades.size(); itemPriceCount++) {
            if (cellValue.equals(globals.classList.get(globals.currentClass.selectedIndex).customGrades.get(itemPriceCount).label)) {
                isLabel = true;
                labelValue = globals.classList.get(globals.currentClass.selectedIndex).customGrades.get(itemPriceCount).label;
            }
        }
        if (!isLabel) {
            if (cellValue.equals(context.getString(R.string.order_missing))) {
                finalValue = "MISSING";
            } else {
                if (cellValue.equals(context.getString(R.string.order_absent))) {
                    finalValue = "ABSENT";
                } else {
                    if (cellValue.equals(context.getString(R.string.order_exempt))) {
                        finalValue = "EXEMPT";
                    } else {
                        if (!cellValue.equals("")) {
                            finalValue = cellValue;
                            // Where the comma is the decimal mark it is turned into a point: "1,5"
                            // is stored as "1.5".
                            if (decimalSeparator.equals(",")) {
                                finalValue = finalValue.replace(",", ".");
                            } else {
                                // Otherwise a comma can only be a grouping mark and is dropped:
                                // "1,234" is stored as "1234".
                                finalValue = finalValue.replace(",", "");
                            }
                        }
                    }
                }
            }
        } else {
            finalValue = labelValue;
        }
        return finalValue;
    }

    /**
     * Inverse of toStoredValue: labels are shown as they are, tokens as their localized strings,
     * and numbers are reformatted with the locale's separators by formatNumber. A non-empty cell
     * that does not parse as a number comes back as "", because formatNumber returns "" for it.
     */
    public String getDisplayValue(Context context, String cellValue) {
        // formatNumber reads this field, so it must be refreshed here before the call below.
        decimalSeparator = DecimalFormatSymbols.getInstance(Locale.getDefault()).getDecimalSeparator() + "";
        String finalValue = "";
        boolean isLabel = false;
        String labelValue = "";
        for (int itemPriceCount = 0; itemPriceCount < globals.classList.get(globals.currentClass.selectedIndex).customGrades.size(); itemPriceCount++) {
            if (cellValue.equals(globals.classList.get(globals.currentClass.selectedIndex).customGrades.get(itemPriceCount).label)) {
                isLabel = true;
                labelValue = globals.classList.get(globals.currentClass.selectedIndex).customGrades.get(itemPriceCount).label;
            }
        }
        if (!isLabel) {
            if (cellValue.equals("MISSING")) {
                finalValue = context.getString(R.string.order_missing);
            } else {
                if (cellValue.equals("ABSENT")) {
                    finalValue = context.getString(R.string.order_absent);
                } else {
                    if (cellValue.equals("EXEMPT")) {
                        finalValue = context.getString(R.string.order_exempt);
                    } else {
                        if (!cellValue.equals("")) {
                            try {
                                finalValue = formatNumber(cellValue);
                            } catch (NumberFormatException ignored) {
                            }
                        }
                    }
                }
            }
        } else {
            finalValue = labelValue;
        }
        return finalValue;
    }

    /**
     * Chooses the background color for a cell. A label is banded by its own percent, a number by
     * 100 * value / cellPoints, and the four special cases each have a fixed color resource. When
     * there are repeated labels, the last matching label decides the color because the loop does
     * not stop. A value below every band, including an unparsable one, gets the insufficient-range
     * color.
     */
    public int getCellColor(Context context, String cellValue, int cellPoints) {
        int color = 0;
        boolean isLabel = false;
        for (int itemPriceCount = 0; itemPriceCount < globals.classList.get(globals.currentClass.selectedIndex).customGrades.size(); itemPriceCount++) {
            if (cellValue.equals(globals.classList.get(globals.currentClass.selectedIndex).customGrades.get(itemPriceCount).label)) {
                isLabel = true;
                int gradeIndex = findGradeBandIndex(globals.classList.get(globals.currentClass.selectedIndex).customGrades.get(itemPriceCount).percent);
                // findGradeBandIndex returns the list size when no band fits, which is why that
                // value is checked before indexing reportList.
                if (gradeIndex == globals.reportList.size()) {
                    color = ContextCompat.getColor(context, R.color.insufficientRangeColor);
                } else {
                    // color is stored without the leading '#', and Color.parseColor expects
                    // RRGGBB or AARRGGBB after it.
                    color = Color.parseColor("#" + globals.reportList.get(gradeIndex).color);
                }
            }
        }
        if (!isLabel) {
            if (cellValue.equals("MISSING")) {
                color = ContextCompat.getColor(context, R.color.missingColor);
            } else {
                if (cellValue.equals("ABSENT")) {
                    color = ContextCompat.getColor(context, R.color.absentColor);
                } else {
                    if (cellValue.equals("EXEMPT")) {
                        color = ContextCompat.getColor(context, R.color.exemptColor);
                    } else {
                        if (cellValue.equals("")) {
                            color = ContextCompat.getColor(context, R.color.blankColor);
                        } else {
                            // -1 stays in place if parsing fails, which normally lands below every
                            // band and so gets the insufficient-range color.
                            double percent = -1;
                            try {
                                // Double division: a cellPoints of 0 gives infinity for a positive
                                // score, which meets the first band, and NaN for a score of 0,
                                // which meets none.
                                percent = 100 * Double.parseDouble(cellValue) / cellPoints;
                            } catch (NumberFormatException ignored) {
                            }
                            int gradeIndex = findGradeBandIndex(percent);
                            if (gradeIndex == globals.reportList.size()) {
                                color = ContextCompat.getColor(context, R.color.insufficientRangeColor);
                            } else {
                                color = Color.parseColor("#" + globals.reportList.get(gradeIndex).color);
                            }
                        }
                    }
                }
            }
        }
        return color;
    }

    /**
     * Returns a cell as a percent of cellPoints, or -1 when the cell should not count. Labels give
     * their stored percent; when labels repeat, the last match wins because the loop does not
     * break. MISSING and ABSENT give 0, and EXEMPT, blank and unparsable text give -1. Example:
     * "7" on a 10-point item gives 70.
     */
    public double getPercentValue(String cellValue, int cellPoints) {
        double percent = -1;
        boolean isLabel = false;
        for (int itemPriceCount = 0; itemPriceCount < globals.classList.get(globals.currentClass.selectedIndex).customGrades.size(); itemPriceCount++) {
            if (cellValue.equals(globals.classList.get(globals.currentClass.selectedIndex).customGrades.get(itemPriceCount).label)) {
                isLabel = true;
                percent = globals.classList.get(globals.currentClass.selectedIndex).customGrades.get(itemPriceCount).percent;
            }
        }
        if (!isLabel) {
            if (cellValue.equals("MISSING") || cellValue.equals("ABSENT")) {
                percent = 0;
            } else {
                // EXEMPT and blank deliberately leave percent at -1, marking them as not graded.
                if (cellValue.equals("EXEMPT") || cellValue.equals("")) {

                } else {
                    try {
                        percent = 100 * Float.parseFloat(cellValue) / cellPoints;
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }
        return percent;
    }

    /**
     * Computes a percent for the student keyed by itemKey across the given assignments, using
     * classData's labels, categories and weightingEnabled flag instead of globals. Returns -1 when
     * nothing can be graded. computeOverallPercent follows the same rules but reads the current
     * class and seatingList from globals.
     */
    public float computeWeightedAverage(String itemKey, ProductInfo classData, List<Order> assignmentIDList) {
        float totalPoints = 0;
        float averagePercent = 0;
        // Unweighted: every counted assignment adds its earned points and its maxPoints, and the
        // result is earned * 100 / possible. Example: 8 of 10 plus a MISSING 10-point item gives 8
        // * 100 / 20 = 40.
        if (!classData.weightingEnabled) {
            for (int assignmentIndex = 0; assignmentIndex < assignmentIDList.size(); assignmentIndex++) {
                List<List<String>> rows = assignmentIDList.get(assignmentIndex).data.stream()
                        .filter(c -> {
                            return c.get(0).equals(itemKey);
                        })
                        .collect(Collectors.toList());
                String cellValue = "";
                if (rows.size() > 0) {
                    cellValue = rows.get(0).get(1);
                }
                // Blank and EXEMPT cells are left out of both totals, so they neither raise nor
                // lower the average.
                if (cellValue.equals("") || cellValue.equals("EXEMPT")) {
                } else if (cellValue.equals("MISSING") || cellValue.equals("ABSENT")) {
                    totalPoints += assignmentIDList.get(assignmentIndex).maxPoints;
                } else {
                    boolean found = false;
                    for (int itemPriceIndex = 0; itemPriceIndex < classData.customGrades.size(); itemPriceIndex++) {
                        if (cellValue.equals(classData.customGrades.get(itemPriceIndex).label)) {
                            // Despite its name, averagePercent holds earned points until the
                            // division below turns it into a percent.
                            averagePercent += assignmentIDList.get(assignmentIndex).maxPoints * classData.customGrades.get(itemPriceIndex).percent / 100.0;
                            totalPoints += assignmentIDList.get(assignmentIndex).maxPoints;
                            found = true;
                        }
                    }
                    if (!found) {
                        if (isNumeric(cellValue)) {
                            averagePercent += Float.parseFloat(cellValue);
                            totalPoints += assignmentIDList.get(assignmentIndex).maxPoints;
                        }
                    }
                }
            }
            // No counted points at all, for example when every cell is blank or EXEMPT, gives the
            // -1 no-grade marker that getLetterGrade turns into "N/A".
            if (totalPoints > 0) {
                averagePercent *= 100;
                averagePercent /= totalPoints;
            } else {
                averagePercent = -1;
            }
        } else {
            // Weighted: cells are first collected per assignment so each category pass can reuse
            // them without filtering the rows again.
            String[] cellValue = new String[assignmentIDList.size()];
            for (int assignmentIndex = 0; assignmentIndex < assignmentIDList.size(); assignmentIndex++) {
                List<List<String>> rows = assignmentIDList.get(assignmentIndex).data.stream()
                        .filter(c -> {
                            return c.get(0).equals(itemKey);
                        })
                        .collect(Collectors.toList());
                cellValue[assignmentIndex] = "";
                if (rows.size() > 0) {
                    cellValue[assignmentIndex] = rows.get(0).get(1);
                }
            }
            // Per category, rawCategoryPoints holds possible points and categoryPercents holds
            // earned points, both built with the same rules as the unweighted branch.
            float[] rawCategoryPoints = new float[classData.categories.size()];
            float[] categoryPercents = new float[classData.categories.size()];
            for (int cellValueIndex = 0; cellValueIndex < classData.categories.size(); cellValueIndex++) {
                for (int assignmentIndex = 0; assignmentIndex < assignmentIDList.size(); assignmentIndex++) {
                    if (assignmentIDList.get(assignmentIndex).category.equals(classData.categories.get(cellValueIndex).title)) {
                        if (cellValue[assignmentIndex].equals("") || cellValue[assignmentIndex].equals("EXEMPT")) {
                        } else {
                            if (cellValue[assignmentIndex].equals("MISSING") || cellValue[assignmentIndex].equals("ABSENT")) {
                                rawCategoryPoints[cellValueIndex] += assignmentIDList.get(assignmentIndex).maxPoints;
                            } else {
                                boolean found = false;
                                for (int itemPriceIndex = 0; itemPriceIndex < classData.customGrades.size(); itemPriceIndex++) {
                                    if (!found) {
                                        if (cellValue[assignmentIndex].equals(classData.customGrades.get(itemPriceIndex).label)) {
                                            categoryPercents[cellValueIndex] += assignmentIDList.get(assignmentIndex).maxPoints * classData.customGrades.get(itemPriceIndex).percent / 100.0;
                                            rawCategoryPoints[cellValueIndex] += assignmentIDList.get(assignmentIndex).maxPoints;
                                            found = true;
                                        }
                                    }
                                }
                                if (!found) {
                                    if (isNumeric(cellValue[assignmentIndex])) {
                                        rawCategoryPoints[cellValueIndex] += assignmentIDList.get(assignmentIndex).maxPoints;
                                        categoryPercents[cellValueIndex] += Float.parseFloat(cellValue[assignmentIndex]);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Only categories with something graded and a weighting other than -1 share the
            // weight. Their weightings are rescaled to sum to 100, so an empty category's share
            // passes to the others.
            boolean[] categoryExists = new boolean[classData.categories.size()];
            double[] categoryWeights = new double[classData.categories.size()];
            float categoryWeightTotal = 0;
            for (int cellValueIndex = 0; cellValueIndex < classData.categories.size(); cellValueIndex++) {
                if (rawCategoryPoints[cellValueIndex] > 0 && classData.categories.get(cellValueIndex).weighting != -1) {
                    categoryExists[cellValueIndex] = true;
                    categoryWeightTotal += classData.categories.get(cellValueIndex).weighting;
                }
            }
            if (categoryWeightTotal > 0) {
                for (int cellValueIndex = 0; cellValueIndex < classData.categories.size(); cellValueIndex++) {
                    if (categoryExists[cellValueIndex]) {
                        // Example: Tests weighted 60 and Homework weighted 40, with both graded,
                        // keep 60 and 40. If Homework has nothing graded, Tests becomes 100 * 60 /
                        // 60 = 100.
                        categoryWeights[cellValueIndex] = 100.0 * classData.categories.get(cellValueIndex).weighting / categoryWeightTotal;
                    }
                }
                for (int cellValueIndex = 0; cellValueIndex < classData.categories.size(); cellValueIndex++) {
                    if (rawCategoryPoints[cellValueIndex] > 0) {
                        // Each category adds its earned fraction times its weight. Tests 45/50 at
                        // 60 and Homework 8/10 at 40 give 54 + 32 = 86. A category with weighting
                        // -1 keeps a weight of 0 and adds nothing.
                        averagePercent += categoryPercents[cellValueIndex] * categoryWeights[cellValueIndex] / rawCategoryPoints[cellValueIndex];
                    }
                }
            } else {
                // Returns -1 when no graded category carries a positive weight.
                averagePercent = -1;
            }
        }
        return averagePercent;
    }

    /**
     * Same calculation as computeWeightedAverage, but the student is the termList row at
     * classCardIndex, the assignments are every seatingList column, and the labels, categories and
     * weighting come from the currently selected class.
     */
    public float computeOverallPercent(int classCardIndex) {
        float totalPoints = 0;
        float averagePercent = 0;
        // Unweighted branch: earned points over possible points times 100, with MISSING and ABSENT
        // counting as zero earned and blank or EXEMPT left out.
        if (!globals.classList.get(globals.currentClass.selectedIndex).weightingEnabled) {
            for (int seatingIndex = 0; seatingIndex < globals.seatingList.size(); seatingIndex++) {
                List<List<String>> rows = globals.seatingList.get(seatingIndex).data.stream()
                        .filter(c -> {
                            return c.get(0).equals(globals.termList.get(classCardIndex).id);
                        })
                        .collect(Collectors.toList());
                String cellValue = "";
                if (rows.size() > 0) {
                    cellValue = rows.get(0).get(1);
                }
                if (cellValue.equals("") || cellValue.equals("EXEMPT")) {
                } else if (cellValue.equals("MISSING") || cellValue.equals("ABSENT")) {
                    totalPoints += globals.seatingList.get(seatingIndex).maxPoints;
                } else {
                    boolean found = false;
                    for (int itemPriceIndex = 0; itemPriceIndex < globals.classList.get(globals.currentClass.selectedIndex).customGrades.size(); itemPriceIndex++) {
                        if (cellValue.equals(globals.classList.get(globals.currentClass.selectedIndex).customGrades.get(itemPriceIndex).label)) {
                            averagePercent += globals.seatingList.get(seatingIndex).maxPoints * globals.classList.get(globals.currentClass.selectedIndex).customGrades.get(itemPriceIndex).percent / 100.0;
                            totalPoints += globals.seatingList.get(seatingIndex).maxPoints;
                            found = true;
                        }
                    }
                    if (!found) {
                        if (isNumeric(cellValue)) {
                            averagePercent += Float.parseFloat(cellValue);
                            totalPoints += globals.seatingList.get(seatingIndex).maxPoints;
                        }
                    }
                }
            }
            if (totalPoints > 0) {
                averagePercent *= 100;
                averagePercent /= totalPoints;
            } else {
                averagePercent = -1;
            }
        } else {
            // Weighted branch: cells are gathered once per column and then grouped by category
            // title, as in computeWeightedAverage.
            String[] cellValue = new String[globals.seatingList.size()];
            for (int seatingIndex = 0; seatingIndex < globals.seatingList.size(); seatingIndex++) {
                List<List<String>> rows = globals.seatingList.get(seatingIndex).data.stream()
                        .filter(c -> {
                            return c.get(0).equals(globals.termList.get(classCardIndex).id);
                        })
                        .collect(Collectors.toList());
                cellValue[seatingIndex] = "";
                if (rows.size() > 0) {
                    cellValue[seatingIndex] = rows.get(0).get(1);
                }
            }
            float[] rawCategoryPoints = new float[globals.classList.get(globals.currentClass.selectedIndex).categories.size()];
            float[] categoryPercents = new float[globals.classList.get(globals.currentClass.selectedIndex).categories.size()];
            for (int cellValueIndex = 0; cellValueIndex < globals.classList.get(globals.currentClass.selectedIndex).categories.size(); cellValueIndex++) {
                for (int seatingIndex = 0; seatingIndex < globals.seatingList.size(); seatingIndex++) {
                    if (globals.seatingList.get(seatingIndex).category.equals(globals.classList.get(globals.currentClass.selectedIndex).categories.get(cellValueIndex).title)) {
                        if (cellValue[seatingIndex].equals("") || cellValue[seatingIndex].equals("EXEMPT")) {
                        } else {
                            if (cellValue[seatingIndex].equals("MISSING") || cellValue[seatingIndex].equals("ABSENT")) {
                                rawCategoryPoints[cellValueIndex] += globals.seatingList.get(seatingIndex).maxPoints;
                            } else {
                                boolean found = false;
                                for (int itemPriceIndex = 0; itemPriceIndex < globals.classList.get(globals.currentClass.selectedIndex).customGrades.size(); itemPriceIndex++) {
                                    if (!found) {
                                        if (cellValue[seatingIndex].equals(globals.classList.get(globals.currentClass.selectedIndex).customGrades.get(itemPriceIndex).label)) {
                                            categoryPercents[cellValueIndex] += globals.seatingList.get(seatingIndex).maxPoints * globals.classList.get(globals.currentClass.selectedIndex).customGrades.get(itemPriceIndex).percent / 100.0;
                                            rawCategoryPoints[cellValueIndex] += globals.seatingList.get(seatingIndex).maxPoints;
                                            found = true;
                                        }
                                    }
                                }
                                if (!found) {
                                    if (isNumeric(cellValue[seatingIndex])) {
                                        rawCategoryPoints[cellValueIndex] += globals.seatingList.get(seatingIndex).maxPoints;
                                        categoryPercents[cellValueIndex] += Float.parseFloat(cellValue[seatingIndex]);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            boolean[] categoryExists = new boolean[globals.classList.get(globals.currentClass.selectedIndex).categories.size()];
            double[] categoryWeights = new double[globals.classList.get(globals.currentClass.selectedIndex).categories.size()];
            float categoryWeightTotal = 0;
            for (int cellValueIndex = 0; cellValueIndex < globals.classList.get(globals.currentClass.selectedIndex).categories.size(); cellValueIndex++) {
                // Categories with graded points and a weighting other than -1 are the only ones
                // whose weights are renormalised to sum to 100.
                if (rawCategoryPoints[cellValueIndex] > 0 && globals.classList.get(globals.currentClass.selectedIndex).categories.get(cellValueIndex).weighting != -1) {
                    categoryExists[cellValueIndex] = true;
                    categoryWeightTotal += globals.classList.get(globals.currentClass.selectedIndex).categories.get(cellValueIndex).weighting;
                }
            }
            if (categoryWeightTotal > 0) {
                for (int cellValueIndex = 0; cellValueIndex < globals.classList.get(globals.currentClass.selectedIndex).categories.size(); cellValueIndex++) {
                    if (categoryExists[cellValueIndex]) {
                        categoryWeights[cellValueIndex] = 100.0 * globals.classList.get(globals.currentClass.selectedIndex).categories.get(cellValueIndex).weighting / categoryWeightTotal;
                    }
                }
                for (int cellValueIndex = 0; cellValueIndex < globals.classList.get(globals.currentClass.selectedIndex).categories.size(); cellValueIndex++) {
                    if (rawCategoryPoints[cellValueIndex] > 0) {
                        averagePercent += categoryPercents[cellValueIndex] * categoryWeights[cellValueIndex] / rawCategoryPoints[cellValueIndex];
                    }
                }
            } else {
                averagePercent = -1;
            }
        }
        return averagePercent;
    }

    /**
     * Builds an "earned/possible" points string for the termList row at orderIndex over every
     * seatingList column, or "N/A" when nothing counts. Unlike the average methods, the token
     * checks run after the label loop, so labels take priority.
     */
    public String getTotalsText(int orderIndex) {
        double earnedPoints = 0;
        double totalPoints = 0;
        for (int seatingIndex = 0; seatingIndex < globals.seatingList.size(); seatingIndex++) {
            List<List<String>> rows = globals.seatingList.get(seatingIndex).data.stream()
                    .filter(c -> {
                        return c.get(0).equals(globals.termList.get(orderIndex).id);
                    })
                    .collect(Collectors.toList());
            String cellValue = "";
            if (rows.size() > 0) {
                cellValue = rows.get(0).get(1);
            }
            // EXEMPT and blank cells add to neither side of the total.
            if (cellValue.equals("EXEMPT") || cellValue.equals("")) {
            } else {
                boolean found = false;
                for (int itemPriceIndex = 0; itemPriceIndex < globals.classList.get(globals.currentClass.selectedIndex).customGrades.size(); itemPriceIndex++) {
                    if (!found) {
                        if (cellValue.equals(globals.classList.get(globals.currentClass.selectedIndex).customGrades.get(itemPriceIndex).label)) {
                            earnedPoints += globals.classList.get(globals.currentClass.selectedIndex).customGrades.get(itemPriceIndex).percent * globals.seatingList.get(seatingIndex).maxPoints / 100.0;
                            totalPoints += globals.seatingList.get(seatingIndex).maxPoints;
                            found = true;
                        }
                    }
                }
                if (!found) {
                    // Missing or absent work adds its full maxPoints to the possible total and
                    // nothing to the earned total.
                    if (cellValue.equals("MISSING") || cellValue.equals("ABSENT")) {
                        totalPoints += globals.seatingList.get(seatingIndex).maxPoints;
                    } else {
                        try {
                            // Any text that does not parse after trimming is skipped by the catch,
                            // leaving both totals unchanged.
                            earnedPoints += Float.valueOf(cellValue.trim());
                            totalPoints += globals.seatingList.get(seatingIndex).maxPoints;
                        } catch (Exception ignored) {

                        }
                    }
                }
            }
        }
        // Example: 18.25 earned of 20 possible gives "18.3/20" with a point separator, since
        // formatDecimal keeps one decimal and rounds half up.
        return totalPoints == 0 ? "N/A" : formatDecimal(earnedPoints) + "/" + formatDecimal(totalPoints);
    }

    /**
     * Formats a stored numeric string with the locale's separators. cellValue must use '.' as its
     * decimal mark, as toStoredValue produces, because BigDecimal parses only that form; anything
     * else returns "". Example: "1234.5" gives "1,234.5" with a point separator and "1.234,5"
     * otherwise.
     */
    public String formatNumber(String cellValue) {
        DecimalFormat decimalFormat;
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
        // Any separator other than '.' is treated as a comma locale, with '.' used for grouping.
        if (decimalSeparator.equals(".")) {
            decimalFormatSymbols.setDecimalSeparator('.');
            decimalFormatSymbols.setGroupingSeparator(',');
            decimalFormat = new DecimalFormat("###,###.###", decimalFormatSymbols);
        } else {
            decimalFormatSymbols.setDecimalSeparator(',');
            decimalFormatSymbols.setGroupingSeparator('.');
            decimalFormat = new DecimalFormat("###,###.###", decimalFormatSymbols);
        }
        decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        decimalFormat.setMinimumFractionDigits(0);
        // The eight-digit limit overrides the three '#' fraction places in the pattern, so
        // "2.123456" is shown with all six of its decimals.
        decimalFormat.setMaximumFractionDigits(8);
        decimalFormat.setParseBigDecimal(true);
        try {
            // Building a BigDecimal from the string keeps the exact digits typed, which formatting
            // a float or double would not.
            BigDecimal bigDecimalValue = new BigDecimal(cellValue);
            return decimalFormat.format(bigDecimalValue);
        } catch (NumberFormatException e) {
            return "";
        }
    }

    /**
     * Formats a point total with the same separator rules as formatNumber but at most one decimal:
     * 17.45 becomes "17.5" and 20.0 becomes "20".
     */
    public String formatDecimal(Double value) {
        decimalSeparator = DecimalFormatSymbols.getInstance(Locale.getDefault()).getDecimalSeparator() + "";
        DecimalFormat decimalFormat;
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
        if (decimalSeparator.equals(".")) {
            decimalFormatSymbols.setDecimalSeparator('.');
            decimalFormatSymbols.setGroupingSeparator(',');
            decimalFormat = new DecimalFormat("###,###.###", decimalFormatSymbols);
        } else {
            decimalFormatSymbols.setDecimalSeparator(',');
            decimalFormatSymbols.setGroupingSeparator('.');
            decimalFormat = new DecimalFormat("###,###.###", decimalFormatSymbols);
        }
        decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        decimalFormat.setMinimumFractionDigits(0);
        decimalFormat.setMaximumFractionDigits(1);
        return decimalFormat.format(value);
    }

    /**
     * Bands are tried in list order and the first whose points is at or below the value wins,
     * so reportList is expected in descending points order. With points 90, 80 and 70, a
     * value of 85 gives index 1. A value of 65 gives 3, the list size, which callers treat as
     * below every band.
     */
    public int findGradeBandIndex(Double cellValue) {
        for (int reportListCount = 0; reportListCount < globals.reportList.size(); reportListCount++) {
            if (cellValue >= globals.reportList.get(reportListCount).points) {
                return reportListCount;
            }
        }
        return globals.reportList.size();
    }

    /**
     * Anything Float.parseFloat accepts counts as numeric, including surrounding whitespace and
     * forms such as "1e3", "NaN" or "Infinity"; a null value is caught and gives false.
     */
    public boolean isNumeric(String value) {
        try {
            Float.parseFloat(value);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * -1 is the no-grade marker and gives "N/A". Otherwise the first letter whose percent is at
     * or below the value wins, so gradeScale is expected highest first. A value below every
     * minimum gives "".
     */
    public String getLetterGrade(double value) {
        String letterGrade = "";
        boolean found = false;
        if (value != -1) {
            for (int count1 = 0; count1 < globals.classList.get(globals.currentClass.selectedIndex).gradeScale.size(); count1++) {
                // found keeps the first qualifying letter, and the loop still runs to the end
                // without changing it.
                if (value >= globals.classList.get(globals.currentClass.selectedIndex).gradeScale.get(count1).percent && !found) {
                    letterGrade = globals.classList.get(globals.currentClass.selectedIndex).gradeScale.get(count1).title;
                    found = true;
                }
            }
        } else {
            letterGrade = "N/A";
        }
        return letterGrade;
    }
}
