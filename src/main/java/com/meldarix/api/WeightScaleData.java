/*
 * Holds one scale reading as ten final fields, set once by the constructor and read back by
 * getters. Nothing is derived, checked or changeable after construction.
 */
package com.meldarix.api;

/**
 * One decoded scale reading with the body composition computed from it.
 */
public class WeightScaleData {

    /**
     * pbf comes first, ahead of weight, in both the fields and the constructor.
     */
    private final double pbf;
    private final double weight;
    private final double bmi;
    private final double muscle;
    private final double bone;
    private final double bodywater;
    private final double basalmetabolism;
    private final int impedance;
    private final double visceralFatLevel;
    private final double skeletalMuscle;

    /**
     * Arguments are positional and nine share the type double, so swapping two of them, such as
     * pbf and weight, still compiles; only impedance, an int, is distinct.
     */
    public WeightScaleData(double pbf, double weight, double bmi, double muscle, double bone,
                           double bodywater, double basalmetabolism, int impedance,
                           double visceralFatLevel, double skeletalMuscle) {
        this.pbf = pbf;
        this.weight = weight;
        this.bmi = bmi;
        this.muscle = muscle;
        this.bone = bone;
        this.bodywater = bodywater;
        this.basalmetabolism = basalmetabolism;
        this.impedance = impedance;
        this.visceralFatLevel = visceralFatLevel;
        this.skeletalMuscle = skeletalMuscle;
    }

    public double getPbf() {
        return pbf;
    }

    public double getWeight() {
        return weight;
    }

    public double getBmi() {
        return bmi;
    }

    public double getMuscle() {
        return muscle;
    }

    public double getBone() {
        return bone;
    }

    public double getBodywater() {
        return bodywater;
    }

    public double getBasalmetabolism() {
        return basalmetabolism;
    }

    public int getImpedance() {
        return impedance;
    }

    public double getVisceralFatLevel() {
        return visceralFatLevel;
    }

    public double getSkeletalMuscle() {
        return skeletalMuscle;
    }
}
