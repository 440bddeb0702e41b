/*
 * Replacement for the outside body-composition library (package com.goldensmarthome.api), which no
 * registry serves. It computes every value from the scale packet and the profile with published
 * bioelectrical-impedance equations; only the members the SDK calls are here.
 */
package com.goldensmarthome.api;

public class GoldenBFA {

    private static final GoldenBFA sInstance = new GoldenBFA();

    public static GoldenBFA getInstance() {
        return sInstance;
    }

    /**
     * packet: the scale's packet as unsigned values; weight (kg) in bytes 1 to 4, impedance (ohm)
     * in bytes 13 to 16. gender: 0 male, 1 female. With no impedance, only BMI is computed.
     */
    public BFA_Data GetBFA(int[] packet, double heightCm, int age, int gender) {
        double weight = decode(packet, 1);
        double impedance = decode(packet, 13);
        double heightM = heightCm / 100;
        double bmi = weight / (heightM * heightM);
        if (impedance <= 0) {
            return new BFA_Data(bmi, 0, 0, 0, 0, 0, 0);
        }
        int male = gender == 0 ? 1 : 0;
        double index = heightCm * heightCm / impedance;

        // Fat-free mass: Deurenberg et al., Int J Obes 1991;15:17-25.
        double ffm = 0.340 * index + 15.34 * heightM + 0.273 * weight - 0.127 * age + 4.56 * male - 12.44;
        double pbf = (weight - ffm) / weight * 100;
        // Water is 73.2 % of fat-free mass (Pace and Rathbun, J Biol Chem 1945;158:685-691).
        double water = 0.732 * ffm;
        // Mineral is 6.83 % of fat-free mass (Brozek et al. 1963), total mineral 1.235 times bone
        // mineral (Heymsfield et al. 1990).
        double bone = 0.0683 * ffm / 1.235;
        // Lean soft tissue: fat-free mass less bone mineral, as dual X-ray absorptiometry counts it.
        double muscle = ffm - bone;
        // Katch-McArdle basal metabolism, kcal a day.
        double basalMetabolism = 370 + 21.6 * ffm;
        // Skeletal muscle: Janssen et al., J Appl Physiol 2000;89:465-471.
        double skeletalMuscle = 0.401 * index + 3.825 * male - 0.071 * age + 5.102;
        return new BFA_Data(bmi, pbf, muscle, basalMetabolism, bone, water / weight * 100, skeletalMuscle);
    }

    /**
     * A 24-bit little-endian mantissa, then an exponent byte holding 256 - n for a factor 10^-n.
     */
    private static double decode(int[] packet, int offset) {
        int mantissa = packet[offset] + packet[offset + 1] * 256 + packet[offset + 2] * 65536;
        return mantissa / Math.pow(10, 256 - packet[offset + 3]);
    }
}
