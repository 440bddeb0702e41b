/*
 * Stand-in for the outside body-composition library's result type (package com.goldensmarthome.api),
 * which no registry serves. GoldenBFA fills it; it carries only the values the SDK reads.
 */
package com.goldensmarthome.api;

public class BFA_Data {

    private final double bmi;
    private final double pbf;
    private final double muscleWeight;
    private final double basalMetabolism;
    private final double bone;
    private final double bodyWaterRatio;
    private final double skeletalMuscle;

    BFA_Data(double bmi, double pbf, double muscleWeight, double basalMetabolism, double bone,
             double bodyWaterRatio, double skeletalMuscle) {
        this.bmi = bmi;
        this.pbf = pbf;
        this.muscleWeight = muscleWeight;
        this.basalMetabolism = basalMetabolism;
        this.bone = bone;
        this.bodyWaterRatio = bodyWaterRatio;
        this.skeletalMuscle = skeletalMuscle;
    }

    public double getBMI() {
        return bmi;
    }

    /** Body fat, % of weight. */
    public double getPBF() {
        return pbf;
    }

    /** Lean soft tissue, kg. */
    public double getMuscleWeight() {
        return muscleWeight;
    }

    /** kcal a day. */
    public double getBasalMetabolism() {
        return basalMetabolism;
    }

    /** Bone mineral, kg. */
    public double getBone() {
        return bone;
    }

    /** Total body water, % of weight. */
    public double getBodyWaterRatio() {
        return bodyWaterRatio;
    }

    /** Skeletal muscle, kg. */
    public double getSkeletalMuscle() {
        return skeletalMuscle;
    }
}
