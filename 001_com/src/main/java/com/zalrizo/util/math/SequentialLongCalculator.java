/*
 * Gathers count, sum, average, minimum and maximum over long values passed to add, and formats the
 * chosen statistics as text. Each StatisticType names a ValueProcessor subclass; the constructor
 * builds one set of processors for reporting, in the order requested, and a second set for
 * recording that also holds every statistic the requested ones depend on. Processors keep no
 * totals themselves: they read and update fields of the owning calculator, so reporting and
 * recording instances see the same numbers. main times one run over ten million random values
 * after smaller warm-up runs.
 */
package com.zalrizo.util.math;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.text.DecimalScaledFormatter;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Random;

/**
 * Container for calculations of long value samples.<br/>
 * Processes values in sequential order (This class <em>should not be used</em>
 * in the multi-threading scenario where different threads are adding samples 
 * concurrently!).
 * <p/>
 * Each requested statistic is reported in the order given; statistics that
 * depend on others (e.g. average on count and sum) cause those to be
 * processed as well.
 */
public class SequentialLongCalculator {

    /**
     * No statistics, for temporary uses or if you only want to 
     * concatenate stats of more than one calculator.
     */
    public static final StatisticType[] EMPTY_STATISTICS = {
    };

    /**
     * Short statistics overview.
     */
    public static final StatisticType[] LONG_STATISTICS = {
        StatisticType.COUNT,
        StatisticType.SUM,
        StatisticType.AVERAGE,
        StatisticType.MIN,
        StatisticType.MAX
    };

    /**
     * Statistics for long periods, double does not overflow easy.
     */
    public static final StatisticType[] DOUBLE_STATISTICS = {
        StatisticType.COUNT,
        StatisticType.DOUBLESUM,
        StatisticType.DOUBLEAVERAGE,
        StatisticType.MIN,
        StatisticType.MAX
    };

    /**
     * Types of statistics being processed.
     */
    public static enum StatisticType {
        /**
         * Declaration order matters: record processors come from an EnumSet, which iterates in
         * this order, so COUNT is updated before MIN and MAX test for count == 1.
         */
        COUNT("Count", ValuesCountProcessor.class),
        SUM("Sum", ValuesSumProcessor.class),
        AVERAGE("Average", ValuesAverageProcessor.class),
        DOUBLESUM("Sum", ValuesDoubleSumProcessor.class),
        DOUBLEAVERAGE("Average", ValuesDoubleAverageProcessor.class),
        MIN("Minimum", ValuesMinProcessor.class),
        MAX("Maximum", ValuesMaxProcessor.class),;
        private final String printedName;
        private final Class<? extends ValueProcessor> processorClass;

        private StatisticType(
                String printedName,
                Class<? extends ValueProcessor> processorClass)
        {
            this.printedName = printedName;
            this.processorClass = processorClass;
        }

        public String getPrintedName() {
            return printedName;
        }

        /**
         * Creates a value processor.
         * @return New ValueProcessor, or null if it could not be created
         */
        public ValueProcessor getValueProcessor() {
            ValueProcessor processor = null;
            try {
                // Uses the nested class's no-argument constructor; a fresh instance is made on
                // each call.
                processor = processorClass.newInstance();
            } catch (InstantiationException | IllegalAccessException ex) {
                // Failure is logged and null returned; the constructor and addWithDependencies
                // skip null processors.
                GlobalSystem.getLogFacility().error().write(
                        "Could not create values processor for " + name() + " as "
                        + processorClass, ex);
            }
            return processor;
        }
    }

    private String name;

    /**
     * Processors run on every added value: one per requested statistic plus its dependencies, each
     * type once, in enum declaration order.
     */
    private ValueProcessor[] recordProcessors;
    /**
     * Processors used only for output, one per requested element that could be created; a type
     * requested twice is reported twice.
     */
    private ValueProcessor[] statProcessors;

    /**
     * Number of values processed.
     */
    private long count;
    /**
     * Updated only when SUM is recorded; DOUBLESUM updates doubleSum instead, so AVERAGE and
     * DOUBLEAVERAGE read different totals.
     */
    private long sum;
    private double doubleSum;
    /**
     * min and max hold real values only once count is positive; before that their reports print
     * N/A.
     */
    private long min;
    private long max;

    public SequentialLongCalculator(String name) {
        // Defaults to count, sum, average, minimum and maximum.
        this(name, LONG_STATISTICS);
    }

    /**
     * An empty elements array gives a calculator that records and reports nothing.
     */
    public SequentialLongCalculator(String name, StatisticType... elements) {
        this.name = name;

        // Create all the processors to report statistics.
        ArrayList<ValueProcessor> statProcessorList =
                new ArrayList<>(elements.length);
        for (StatisticType element : elements) {
            ValueProcessor processor = element.getValueProcessor();
            if (null != processor) {
                // Reporting processors also need the owner, since their toString reads its fields.
                processor.setCalculator(this);
                statProcessorList.add(processor);
            }
        }
        statProcessors = statProcessorList.toArray(
                new ValueProcessor[statProcessorList.size()]);

        // Create any extra processors necessary for the calculations to progress.
        EnumSet<StatisticType> advancedElements = EnumSet.noneOf(StatisticType.class);
        // Example: requesting only AVERAGE gives report processors [AVERAGE] but record processors
        // COUNT, SUM and AVERAGE, so add keeps count and sum current even though only the average
        // is printed.
        addAllWithDependencies(advancedElements, elements);
        ArrayList<ValueProcessor> recordProcessorList = new ArrayList<>(advancedElements.size());
        // Creates new instances here rather than reusing the report processors, so each type is
        // recorded exactly once even when listed several times.
        for (StatisticType statisticEnum : advancedElements) {
            ValueProcessor processor = statisticEnum.getValueProcessor();
            if (null != processor) {
                processor.setCalculator(this);
                recordProcessorList.add(processor);
            }
        }
        recordProcessors = recordProcessorList.toArray(
                new ValueProcessor[recordProcessorList.size()]);
    }

    private void addAllWithDependencies(
            EnumSet<StatisticType> advancedElements,
            StatisticType[] elements)
    {
        for (StatisticType element : elements) {
            addWithDependencies(advancedElements, element);
        }
    }

    private void addWithDependencies(
            EnumSet<StatisticType> advancedElements,
            StatisticType element)
    {
        // EnumSet.add returns false for a type already present, which stops the recursion on
        // repeats and on shared dependencies such as COUNT.
        if (advancedElements.add(element)) {
            // This throwaway instance is made only to ask for its dependencies.
            ValueProcessor processor = element.getValueProcessor();
            if (null != processor) {
                addAllWithDependencies(
                        advancedElements,
                        processor.getDependentProcessors());
            }
        }
    }

    /**
     * Adds a value to be processed.
     *
     * @param value Value to be processed.
     */
    public void add(long value) {
        // A SUM overflow exception escapes from this loop after COUNT has counted the value and
        // before MIN and MAX see it.
        for (int i = 0; i < recordProcessors.length; i++) {
            recordProcessors[i].process(value);
        }
    }

    public String getName() {
        return name;
    }

    /**
     * One string per report processor, each formatted as name=value.
     */
    public String[] getStats() {
        String[] result = new String[statProcessors.length];

        for (int i = 0; i < statProcessors.length; i++) {
            result[i] = statProcessors[i].toString();
        }

        return result;
    }

    @Override
    public String toString() {
        // Example: after adding 2 and 4 with the default statistics this gives "name: [Count=2,
        // Sum=6, Average=3, Minimum=2, Maximum=4]".
        return getName() + ": " + Arrays.toString(getStats());
    }

    /**
     * Processes a specific statistic on each value.
     */
    protected abstract static class ValueProcessor {

        // A processor keeps a reference to its owner, whose fields hold
        // the statistics.
        private SequentialLongCalculator calculator;

        /**
         * Processes each value.
         *
         * @param value each value passes through every record processor of
         *     the owning calculator.
         */
        public abstract void process(long value);

        /**
         * Describes what processors this one utilizes.
         */
        public StatisticType[] getDependentProcessors() {
            // No dependencies by default, so addWithDependencies recurses no further for this
            // type.
            return EMPTY_STATISTICS;
        }

        /**
         * Sets the calculator. 
         * 
         * @param calculator the owner holding the statistical fields.
         */
        public void setCalculator(SequentialLongCalculator calculator) {
            // Must be set before process or toString is called, since both read the owner's
            // fields.
            this.calculator = calculator;
        }

        /**
         * Gets the calculator.
         * 
         * @return the owner holding the statistical fields.
         */
        public SequentialLongCalculator getCalculator() {
            return calculator;
        }
    }

    protected static class ValuesCountProcessor extends ValueProcessor {

        @Override
        public void process(long value) {
            getCalculator().count++;
        }

        @Override
        public String toString() {
            return StatisticType.COUNT.getPrintedName() + "="
                    + getCalculator().count;
        }
    }

    /**
     * Sums up values. If there is overflow, throws an exception.
     */
    protected static class ValuesSumProcessor extends ValueProcessor {

        public void validate(long value) {
            // Each test is arranged so the subtraction cannot itself overflow; e.g. sum =
            // Long.MAX_VALUE - 1 and value 2 gives Long.MAX_VALUE - 2 < sum, so it throws.
            if (value >= 0) {
                // Positive value.
                if (Long.MAX_VALUE - value < getCalculator().sum) {
                    // Would overflow positively.
                    throw new RuntimeException("Sum overflow: " + getCalculator().sum + "+" + value
                            + " > Long.MAX_VALUE");
                }
            } else {
                // Negative value.
                if (Long.MIN_VALUE - value > getCalculator().sum) {
                    // Would overflow negatively.
                    throw new RuntimeException("Sum underflow: " + getCalculator().sum + value
                            + " < Long.MIN_VALUE");
                }
            }
        }

        @Override
        public void process(long value) {
            // Validation runs first, so sum is left unchanged when an exception is thrown.
            validate(value);
            getCalculator().sum += value;
        }

        @Override
        public String toString() {
            return StatisticType.SUM.getPrintedName() + "="
                    + getCalculator().sum;
        }
    }

    /**
     * Sums up values.
     */
    protected static class ValuesDoubleSumProcessor extends ValueProcessor {

        @Override
        public void process(long value) {
            // The long is widened to double, so large totals lose precision instead of throwing.
            getCalculator().doubleSum += value;
        }

        @Override
        public String toString() {
            return StatisticType.DOUBLESUM.getPrintedName() + "="
                    + getCalculator().doubleSum;
        }
    }

    protected static class ValuesAverageProcessor extends ValueProcessor {

        @Override
        public void process(long value) {
            //已经在SUM和COUNT中处理。
        }

        @Override
        public StatisticType[] getDependentProcessors() {
            // Ensures count and sum are recorded whenever only the average is requested.
            return new StatisticType[]{StatisticType.COUNT, StatisticType.SUM};
        }

        @Override
        public String toString() {
            String averageStr;
            // Avoids dividing by zero before any value has been added.
            if (getCalculator().count == 0) {
                averageStr = "N/A";
            } else {
                // DECIMAL128 rounds to 34 significant digits; e.g. sum 7 and count 2 give 3.5 with
                // scale 1, while sum 6 and count 2 give 3 with scale 0.
                BigDecimal average = new BigDecimal(getCalculator().sum).divide(new BigDecimal(
                        getCalculator().count), MathContext.DECIMAL128);
                if (average.scale() <= 0) {
                    // A scale of zero or below means a whole number; it fits in a long because its
                    // magnitude never exceeds the sum.
                    averageStr = Long.toString(average.longValueExact());
                } else {
                    averageStr = Double.toString(average.doubleValue());
                }
            }
            return StatisticType.AVERAGE.getPrintedName() + "="
                    + averageStr;
        }
    }

    protected static class ValuesDoubleAverageProcessor extends ValueProcessor {

        @Override
        public void process(long value) {
            // Already done in DOUBLESUM and COUNT.
        }

        @Override
        public StatisticType[] getDependentProcessors() {
            // Ensures count and doubleSum are recorded whenever only this average is requested.
            return new StatisticType[]{StatisticType.COUNT, StatisticType.DOUBLESUM};
        }

        @Override
        public String toString() {
            String averageStr;
            if (getCalculator().count == 0) {
                averageStr = "N/A";
            } else {
                // Plain double division; the long count is widened to double.
                averageStr = Double.toString(
                        getCalculator().doubleSum / getCalculator().count);
            }
            return StatisticType.DOUBLEAVERAGE.getPrintedName() + "="
                    + averageStr;
        }
    }

    protected static class ValuesMinProcessor extends ValueProcessor {

        @Override
        public void process(long value) {
            // COUNT has already run for this value, so count == 1 marks the first value, which
            // replaces the initial zero regardless of sign.
            if ((1 == getCalculator().count) || (getCalculator().min
                    > value))
            {
                getCalculator().min = value;
            }
        }

        @Override
        public StatisticType[] getDependentProcessors() {
            return new StatisticType[]{StatisticType.COUNT};
        }

        @Override
        public String toString() {
            return StatisticType.MIN.getPrintedName() + "="
                    + ((getCalculator().count > 0) ? Long.toString(getCalculator().min)
                            : "N/A");
        }
    }

    protected static class ValuesMaxProcessor extends ValueProcessor {

        @Override
        public void process(long value) {
            // Same first-value rule as the minimum: count == 1 seeds max with the first value.
            if ((1 == getCalculator().count)
                    || (getCalculator().max < value))
            {
                getCalculator().max = value;
            }
        }

        @Override
        public StatisticType[] getDependentProcessors() {
            return new StatisticType[]{StatisticType.COUNT};
        }

        @Override
        public String toString() {
            return StatisticType.MAX.getPrintedName() + "="
                    + ((getCalculator().count > 0) ? Long.toString(getCalculator().max)
                            : "N/A");
        }
    }

    public static void main(String[] args) {
        // Small warm-up runs before the timed one.
        runBenchmark(0);
        runBenchmark(1);
        runBenchmark(2);

        // The timed run builds two calculators and adds ten million values to each; the measured
        // time includes printing both results.
        int recordCount = 10000000;
        long startNanoTime = System.nanoTime();
        runBenchmark(recordCount);
        long endNanoTime = System.nanoTime();

        DecimalScaledFormatter decimalFormatter = new DecimalScaledFormatter(
                2, true);
        System.out.println(decimalFormatter.format(recordCount)
                + " records in "
                + decimalFormatter.format(
                        ((double) (endNanoTime - startNanoTime))
                        / 1E09) + " seconds.");
    }

    /**
     * @param benchmarkForValues Number of random values to add to each
     *     calculator.
     */
    private static void runBenchmark(int benchmarkForValues) {
        SequentialLongCalculator slcAllStats = new SequentialLongCalculator(
                "All stats");
        // Reports only the average, yet also records count and sum through its dependencies.
        SequentialLongCalculator slcAverageDouble = new SequentialLongCalculator(
                "Avg only",
                StatisticType.AVERAGE);

        Random valueGenerator = new Random();
        // Example: for 10,000,000 values this is 2147483647 / 10000100 = 214, so each value lies
        // in 0 to 213; for zero values it is 21474836 and the loop does not run.
        int maxRandom = Integer.MAX_VALUE / (benchmarkForValues + 100);
        for (int i = 0; i < benchmarkForValues; i++) {
            long longValue = valueGenerator.nextInt(maxRandom);
            slcAllStats.add(longValue);
            slcAverageDouble.add(longValue);
        }

        System.out.println(slcAllStats);
        System.out.println(slcAverageDouble);
    }
}
