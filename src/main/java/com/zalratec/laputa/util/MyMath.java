/*
 * Line geometry in screen coordinates, where each line is y = kx + b and a vertical line is marked
 * by k = Double.MAX_VALUE with b holding its x value. calculateK and calculateB derive that pair
 * from two points, and the Upper/Lower methods shift a line by a perpendicular distance.
 * calculateIntersection writes into a caller-supplied PointF and leaves it unchanged for equal
 * slopes.
 */
package com.zalratec.laputa.util;

import android.graphics.PointF;

public class MyMath {

	private static boolean isNaN_kHappenned = false;

	/**
	 * 屏幕坐标系下y值从上至下增加
	 * <p/>
	 * 根据与另一条平行线的距离求上方直线的截距，
	 * k=Double.MAX_VALUE 表示竖直线，此时截距为x值
	 *
	 * @param dis    两条平行线之间的距离
	 * @param anoBUp 另一条平行线的截距
	 * @param k      直线的K值
	 * @return double
	 */
	public static double calculateUperBwithDistanceAndAnotherB(double dis, double anoBUp, double k) {
		// The perpendicular distance equals the intercept gap divided by sqrt(1 + k²), so the gap
		// is dis·sqrt(1 + k²): k = 1 with dis = √2 adds 2. A vertical line instead moves its x
		// value by dis.
		return k == Double.MAX_VALUE ? (anoBUp - dis) : (anoBUp + Math.sqrt((1 + Math.pow(k, 2))) * dis);
	}

	/**
	 * 屏幕坐标系下y值从上至下增加
	 * 根据与另一条平行线的距离求下方直线的截距
	 */
	public static double calculateLowerBwithDistanceAndAnotherB(double dis, double anoBLow, double k) {
		return k == Double.MAX_VALUE ? (anoBLow + dis) : (anoBLow - Math.sqrt((1 + Math.pow(k, 2))) * dis);
	}


	/**
	 * 求两条线的交点，结果写入intersectionP
	 */
	public static void calculateIntersection(double k1, double b1, double k2, double b2, PointF intersectionP) {
		/**
		 * 两条线平行或者重合，没有交点或者无穷多交点
		 */
		if (k1 == k2)
			return;

		/**
		 * 第一条线为竖直线，截距即交点的x值
		 */
		if (k1 == Double.MAX_VALUE) {
			intersectionP.x = (float) b1;
			intersectionP.y = (float) (k2 * intersectionP.x + b2);
			return;
		}

		/**
		 * 第二条线为竖直线，截距即交点的x值
		 */
		if (k2 == Double.MAX_VALUE) {
			intersectionP.x = (float) b2;
			intersectionP.y = (float) (k1 * intersectionP.x + b1);
			return;
		}
		/**
		 * 由 k1x+b1 = k2x+b2 解得交点x值
		 */
		intersectionP.x = (float) ((b2 - b1) / (k1 - k2));
		// For k1 = 1, b1 = 0, k2 = -1, b2 = 4, x is 4 / 2 = 2 and y is 2.
		intersectionP.y = (float) (k1 * intersectionP.x + b1);
	}

	/**
	 * 计算两个点之间的K值，竖直时返回Double.MAX_VALUE
	 *
	 * @return double
	 */
	public static double calculateK(PointF from, PointF to) {
		// Points (0,0) and (2,4) give k = 2; equal x values return the vertical marker, so no
		// division by zero occurs.
		return from.x == to.x ? Double.MAX_VALUE : (from.y - to.y) / (from.x - to.x);
	}

	/**
	 * 计算两个点之间的B值
	 * y=kx+b，竖直时返回x值
	 *
	 * @return double
	 */
	public static double calculateB(PointF from, PointF to) {
		double k = calculateK(from, to);
		return k == Double.MAX_VALUE ? from.x : (to.y - to.x * k);
	}

	/**
	 * 计算两个向量之间的夹角(角度),并且根据翻页方向得到阴影的旋转角度
	 *
	 * @return float
	 */
	public static float calculateShadowRotateAngle(Vector vectorA, Vector vectorB, byte pageTo) {
		float shadowRotate = 0;
		double vecLenProduct = Math.sqrt(Math.pow(vectorA.x, 2) + Math.pow(vectorA.y, 2)) * Math.sqrt(Math.pow(vectorB.x, 2) + Math.pow(vectorB.y, 2));

		/**
		 * 由叉积 a*d-b*c 求出夹角的正弦，再换算成角度
		 */
		double angle = (Math.asin((vectorA.x * vectorB.y - vectorA.y * vectorB.x) / vecLenProduct) * 180);
		// The cross product over the product of lengths is the sine of the signed angle, kept
		// within −90 to 90 by asin; ×180/π gives degrees. A zero-length vector yields NaN.
		float arcRadian = (float) (angle / Math.PI);

		/**
		 * 设置阴影旋转角度
		 */
		switch (pageTo) {
			// For an angle of 30: pageTo 0 gives 150, 1 gives −30, 2 gives 210, and any other
			// value gives 30.
			case 0:
				shadowRotate = 180 - arcRadian;
				break;

			case 1:
				shadowRotate = -arcRadian;
				break;

			case 2:
				shadowRotate = arcRadian + 180;
				break;

			default:
				shadowRotate = arcRadian;
				break;
		}

		return shadowRotate;
	}


	/**
	 * 计算两个点之间的距离
	 *
	 */
	public static float calculatePointsDistant(PointF from, PointF to) {
		// (0,0) to (3,4) gives 5.
		return (float) Math.sqrt(Math.pow((from.x - to.x), 2) + Math.pow((from.y - to.y), 2));
	}

}
