/*
 * Result of one scale reading, copied from the library data, with ProteinRate computed and
 * errorCode set by the manager's validation.
 */
package com.meldarix.weightscale.api;

public class WeightData {

    public double weight;

    public double BMI;

    public double BodyFatRate;

    public double WaterRate;

    public double Muscle;

    public double Bone;

    public double BMR;

    public double VisceralFatLevel;

    public double ProteinRate;

    public double SkeletalMuscle;//骨骼肌

    public MEASUREMENT_ERROR errorCode;
}
