/*
 * Tests GradeCalculator through the static GlobalVar lists it reads. classList holds one class
 * with a custom grade "Half" worth 50%, and currentClass.selectedIndex is 0 so settings changed on
 * cls apply. termList gives students s1 and s2, so computeOverallPercent(0) is s1's. seatingList
 * holds assignments whose data lists student key and stored score, and reportList holds colour
 * bands. setUp rebuilds every list before each test because the statics outlive a test.
 */
package models;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import com.apps.ips.teacheraidepro4.GlobalVar;
import com.apps.ips.teacheraidepro4.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

/** The grade rules, through GradeCalculator as the grid, seating chart and at-risk list call it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GradeCalculatorTest {
    private Context context;
    private ProductInfo cls;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        cls = new ProductInfo("classKey", "Algebra");
        ItemPrice half = new ItemPrice("g1", "Half");
        half.percent = 50.0;
        cls.customGrades.add(half);
        GlobalVar.classList = new ArrayList<>(Arrays.asList(cls));
        GlobalVar.currentClass = new UserSettings("");
        GlobalVar.currentClass.selectedIndex = 0;
        GlobalVar.termList = new ArrayList<>(Arrays.asList(
                new OrderDetails("s1", "Ann", "Lee", "1001"),
                new OrderDetails("s2", "Bob", "Kim", "1002")));
        GlobalVar.seatingList = new ArrayList<>();
        GlobalVar.reportList = new ArrayList<>();
    }

    private void assignment(String category, double maxPoints, String... keyScore) {
        // Keys a0, a1, ... follow insertion order, so seatingList.get(n) is the n-th assignment
        // built.
        Order order = new Order("a" + GlobalVar.seatingList.size(), "Task");
        order.category = category;
        order.maxPoints = maxPoints;
        // Arguments are read in pairs of student key and stored score. An odd count throws
        // ArrayIndexOutOfBoundsException on the last i + 1, and no pairs make an assignment nobody
        // was graded on.
        for (int i = 0; i < keyScore.length; i += 2) {
            order.data.add(Arrays.asList(keyScore[i], keyScore[i + 1]));
        }
        GlobalVar.seatingList.add(order);
    }

    private Price category(String key, String title, double weighting) {
        Price price = new Price(key, title);
        // A weighting of -1 is used below for a category with no weight.
        price.weighting = weighting;
        cls.categories.add(price);
        return price;
    }

    @Test
    public void unweightedPercentCountsMissingAndAbsentAsZeroAndSkipsExemptAndBlank() {
        // For s1 this gives 8 of 10, MISSING 0 of 20, EXEMPT skipped, blank skipped, Half 5 of 10
        // and ABSENT 0 of 10, so 13 of 50 is 26%.
        assignment("", 10, "s1", "8");
        assignment("", 20, "s1", "MISSING");
        assignment("", 10, "s1", "EXEMPT", "s2", "EXEMPT");
        assignment("", 10);
        assignment("", 10, "s1", "Half");
        assignment("", 10, "s1", "ABSENT");
        GradeCalculator calc = new GradeCalculator();

        // (8 + 0 + 5 + 0) of (10 + 20 + 10 + 10)
        assertEquals(26.0, calc.computeOverallPercent(0), 0.01);
        // s2 is only EXEMPT, so nothing is graded and the result is -1, which getLetterGrade turns
        // into "N/A".
        assertEquals(-1.0, calc.computeOverallPercent(1), 0.0);
        assertEquals("N/A", calc.getLetterGrade(calc.computeOverallPercent(1)));
        // The same rules for another class's data, as CombineTermGrades calls it.
        assertEquals(26.0, calc.computeWeightedAverage("s1", cls, GlobalVar.seatingList), 0.01);
    }

    @Test
    public void weightedPercentMatchesCategoriesByTitleAndLeavesOutUnweightedAndUngraded() {
        cls.weightingEnabled = true;
        // Weights need not add to 100: each graded category's weight is only counted when it takes
        // part, as the 64% below shows.
        category("k1", "Tests", 60);
        category("k2", "Homework", 40);
        category("k3", "Quizzes", -1);
        category("k4", "Labs", 20);
        assignment("Tests", 10, "s1", "9", "s2", "EXEMPT");
        assignment("Homework", 10, "s1", "5");
        assignment("Homework", 10, "s1", "Half", "s2", "MISSING");
        // Homework for s1 is 5 + 5 (Half) + 0 of 10 + 10 + 20, which is 10 of 40 or 25%. Tests at
        // 90% then give (90*60 + 25*40) / (60 + 40) = 64.
        assignment("Homework", 20, "s1", "MISSING");
        assignment("Quizzes", 10, "s1", "0", "s2", "10");
        // Labs has weight 20 but no scores, so its weight stays out of the denominator; otherwise
        // s1 would fall to 64 * 100 / 120, about 53.3.
        assignment("Labs", 10);
        GradeCalculator calc = new GradeCalculator();

        // Tests 90% at 60, Homework 10 of 40 = 25% at 40; Quizzes has no weight, Labs no grades.
        assertEquals(64.0, calc.computeOverallPercent(0), 0.01);
        // Only Homework (0%) and the unweighted Quizzes are graded for s2.
        assertEquals(0.0, calc.computeOverallPercent(1), 0.01);
        assertEquals(64.0, calc.computeWeightedAverage("s1", cls, GlobalVar.seatingList), 0.01);

        // Clearing assignments 1 to 3 removes every Homework score, leaving s2 with EXEMPT in
        // Tests and 10 in the unweighted Quizzes.
        GlobalVar.seatingList.get(1).data.clear();
        GlobalVar.seatingList.get(2).data.clear();
        GlobalVar.seatingList.get(3).data.clear();
        // Only an unweighted category is graded: nothing to weigh.
        assertEquals(-1.0, calc.computeOverallPercent(1), 0.0);
    }

    @Test
    public void letterGradeComesFromTheScaleHighestFirst() {
        for (String[] row : new String[][]{{"A", "90"}, {"B", "80"}, {"C", "70"}}) {
            ItemPriceOffer offer = new ItemPriceOffer("k" + row[0], row[0]);
            offer.percent = Double.valueOf(row[1]);
            cls.gradeScale.add(offer);
        }
        GradeCalculator calc = new GradeCalculator();
        assertEquals("A", calc.getLetterGrade(95));
        // A percent equal to a threshold earns that letter, so 80 is B while 79.9 falls to C.
        assertEquals("B", calc.getLetterGrade(80));
        assertEquals("C", calc.getLetterGrade(79.9));
        // Below the lowest step the letter is an empty string, unlike the -1 case that gives
        // "N/A".
        assertEquals("", calc.getLetterGrade(50));
    }

    @Test
    public void cellColourFollowsTheBandsAndTheSymbolsKeepTheirOwnColours() {
        GlobalVar.reportList.add(new Discount("b1", 90.0, "00FF00"));
        GlobalVar.reportList.add(new Discount("b2", 70.0, "FFFF00"));
        GradeCalculator calc = new GradeCalculator();

        // "9" of 10 is exactly 90%, which reaches the 90 band, while "7.5" (75%) only reaches the
        // 70 band.
        assertEquals(Color.parseColor("#00FF00"), calc.getCellColor(context, "9", 10));
        assertEquals(Color.parseColor("#FFFF00"), calc.getCellColor(context, "7.5", 10));
        // 60% is under every band, so it gets insufficientRangeColor rather than the lowest band's
        // colour.
        assertEquals(ContextCompat.getColor(context, R.color.insufficientRangeColor), calc.getCellColor(context, "6", 10));
        assertEquals(ContextCompat.getColor(context, R.color.insufficientRangeColor), calc.getCellColor(context, "Half", 10));
        // The calculator was built before this change yet colours "Half" by the new 95%, so custom
        // grade percents are read at each call.
        cls.customGrades.get(0).percent = 95.0;
        assertEquals(Color.parseColor("#00FF00"), calc.getCellColor(context, "Half", 10));
        // The symbol tokens and blank keep their own colour resources whatever the bands say.
        assertEquals(ContextCompat.getColor(context, R.color.missingColor), calc.getCellColor(context, "MISSING", 10));
        assertEquals(ContextCompat.getColor(context, R.color.absentColor), calc.getCellColor(context, "ABSENT", 10));
        assertEquals(ContextCompat.getColor(context, R.color.exemptColor), calc.getCellColor(context, "EXEMPT", 10));
        assertEquals(ContextCompat.getColor(context, R.color.blankColor), calc.getCellColor(context, "", 10));
    }

    @Test
    public void typedSymbolsAreStoredAsTokensAndShownInTheUsersWords() {
        GradeCalculator calc = new GradeCalculator();
        String missing = context.getString(R.string.order_missing);
        // Localized symbol words become fixed tokens, so stored data does not depend on the user's
        // language.
        assertEquals("MISSING", calc.toStoredValue(context, missing));
        assertEquals("ABSENT", calc.toStoredValue(context, context.getString(R.string.order_absent)));
        assertEquals("EXEMPT", calc.toStoredValue(context, context.getString(R.string.order_exempt)));
        assertEquals("Half", calc.toStoredValue(context, "Half"));
        // The grouping comma is stripped before storing, so "1,250" becomes "1250".
        assertEquals("1250", calc.toStoredValue(context, "1,250"));
        assertEquals(missing, calc.getDisplayValue(context, "MISSING"));
        assertEquals("Half", calc.getDisplayValue(context, "Half"));
        // Display drops the trailing zero, so "3.50" shows as "3.5", while a custom grade name
        // like "Half" passes through unchanged.
        assertEquals("3.5", calc.getDisplayValue(context, "3.50"));
    }
}
