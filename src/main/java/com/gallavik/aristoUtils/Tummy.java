/*
 * Splits a product count into tiers of "tummies" by greedy division, from the heaviest weight down
 * to weight 1. computeTummies walks TUMMIES_TYPES in order and passes the current remainder to
 * substractTummies, which writes the new remainder back into the shared MutableInt. getWeight maps
 * each type constant to its weight. Instances carry only a type and expose predicates for it.
 */
package com.gallavik.aristoUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.mutable.MutableInt;

public class Tummy {

    public static final int TYPE_NORMAL = 1;
    public static final int TYPE_SILVER = 2;
    public static final int TYPE_SILVER_GOLD = 3;
    public static final int TYPE_GOLD = 4;
    public static final int TYPE_GOLD_DIAMOND = 5;

    public static final int GOLD_DIAMOND_WEIGHT = 500;
    public static final int GOLD_WEIGHT = 100;
    public static final int SILVER_GOLD_WEIGHT = 10;
    public static final int SILVER_WEIGHT = 5;
    public static final int NORMAL_WEIGHT = 1;

    /**
     * Must stay ordered from heaviest to lightest for the greedy split in computeTummies to work.
     */
    public static final List<Integer> TUMMIES_TYPES = new ArrayList<Integer>(
            Arrays.asList(TYPE_GOLD_DIAMOND, TYPE_GOLD, TYPE_SILVER_GOLD, TYPE_SILVER, TYPE_NORMAL));

    /**
     * Defaults to normal; the int constructor stores any value, and only getWeight rejects unknown
     * types.
     */
    int type = TYPE_NORMAL;

    public Tummy() {
    }

    public Tummy(int type) {
        this.type = type;
    }

    /**
     * Example: 617 gives 1 gold-diamond (rest 117), 1 gold (rest 17), 1 silver-gold (rest 7), 1
     * silver (rest 2) and 2 normal. Zero or negative counts give an empty map. LinkedHashMap keeps
     * the heaviest tier first.
     */
    public static Map<Tummy, Integer> computeTummies(int numProducts) {
        Map<Tummy, Integer> tummies = new LinkedHashMap<Tummy, Integer>();
        MutableInt rest = new MutableInt(numProducts);
        for (int tummyType : TUMMIES_TYPES) {
            // rest.getValue() is read before substractTummies overwrites rest with the new
            // remainder.
            int nTummies = substractTummies(rest.getValue(), getWeight(tummyType), rest);
            if (nTummies > 0) {
                tummies.put(new Tummy(tummyType), nTummies);
            }
        }
        return tummies;
    }

    /**
     * The weight is used as the divisor; rest receives the remainder.
     */
    public static int substractTummies(int numProducts, int weight, MutableInt rest) {
        // Java's / and % truncate toward zero, so a negative count gives a non-positive quotient
        // and keeps its sign in the remainder.
        rest.setValue(numProducts % weight);
        return numProducts / weight;
    }

    private static int getWeight(int tummyType) {
        int weight;
        switch (tummyType) {
            case TYPE_NORMAL:
                weight = NORMAL_WEIGHT;
                break;
            case TYPE_SILVER:
                weight = SILVER_WEIGHT;
                break;
            case TYPE_SILVER_GOLD:
                weight = SILVER_GOLD_WEIGHT;
                break;
            case TYPE_GOLD:
                weight = GOLD_WEIGHT;
                break;
            case TYPE_GOLD_DIAMOND:
                weight = GOLD_DIAMOND_WEIGHT;
                break;
            default:
                // Reached for any type outside the five constants, including types passed to the
                // Tummy(int) constructor.
                throw new IllegalArgumentException("Invalid tummy type");
        }
        return weight;
    }

    public int getType() {
        return type;
    }

    public boolean isNormal() {
        return type == TYPE_NORMAL;
    }

    public boolean isSilver() {
        return type == TYPE_SILVER;
    }

    public boolean isSilverGold() {
        return type == TYPE_SILVER_GOLD;
    }

    public boolean isGold() {
        return type == TYPE_GOLD;
    }

    public boolean isGoldDiamond() {
        return type == TYPE_GOLD_DIAMOND;
    }
}
