package com.pelsanex.b4s.android.sdk.position;

import org.la4j.LinearAlgebra;
import org.la4j.matrix.Matrix;
import org.la4j.matrix.dense.Basic2DMatrix;
import org.la4j.vector.Vector;
import org.la4j.vector.dense.BasicVector;

/**
 * Generic trilateration function.
 */
class Trilateration {

    /**
     * Estimates position of the device using the predefined positions of the beacons and distances to the device calculated from signal strengths.
     *
     * The beacons are assumed to hang at a fixed height; the estimate is refined iteratively with a least squares
     * solution over x, y and z, but only the x and y coordinates are checked for convergence and returned.
     * Returns null if no converged estimate is found within the maximum number of iterations.
     */
    public static Position trilaterate3(Position[] refPositions, double[] refDistances) {

        // Current estimate as x, y, z. x and y start at the centre of the beacons' bounding box.
        double[] centroid = new double[3];

        // Every beacon is taken to sit at this z, in the same unit as the distances.
        double refZ = 2.5;
        double TOLERANCE = 0.01;

        // find centroid
        double maxX = 0;
        double maxY = 0;
        double minX = 0;
        double minY = 0;
        // The bounds start at 0, not at the first beacon, so the box always contains the origin.
        // Beacons at x 2 to 6 give a start x of 3, not 4.
        for (Position p: refPositions) {
            maxX = Math.max(maxX, p.x);
            maxY = Math.max(maxY, p.y);
            minX = Math.min(minX, p.x);
            minY = Math.min(minY, p.y);
        }
        centroid[0] = (maxX + minX) / 2;
        centroid[1] = (maxY + minY) / 2;
        // The start z is 0, below the beacons at refZ, so the first distances are never 0.
        centroid[2] = 0;
        int maxIterations = 7;
        int iteration = 0;
        // The post-increment runs the body exactly 7 times, for iteration 0 to 6.
        while ((iteration++) != maxIterations) {

            // calculate distances to current estimate
            double[] d = new double[refDistances.length];
            for (int i = 0; i < d.length; i++) {
                // The loops run over refDistances, so refPositions needs at least that many
                // entries.
                d[i] = Math.sqrt(Math.pow(refPositions[i].x - centroid[0], 2.0) + Math.pow(refPositions[i].y - centroid[1], 2.0) + Math.pow(refZ - centroid[2], 2.0));
            }

            // calculate deltaD
            double[] deltaD = new double[refDistances.length];
            for (int i = 0; i < refDistances.length; i++) {
                deltaD[i] = refDistances[i] - d[i];
            }

            // Jacobian
            Matrix jacobianMatrix = new Basic2DMatrix(refDistances.length, 3);
            for (int i = 0; i < refDistances.length; i++) {
                // Each row is the gradient of d[i] with respect to the estimate: the unit vector
                // from beacon i towards the estimate.
                jacobianMatrix.setRow(i, new BasicVector(new double[] {
                        (centroid[0] - refPositions[i].x) / d[i],
                        (centroid[1] - refPositions[i].y) / d[i],
                        (centroid[2] - refZ) / d[i],
                }));
            }

            //  deltaP
            Vector deltaP = jacobianMatrix.withSolver(LinearAlgebra.LEAST_SQUARES).solve(new BasicVector(deltaD));

            // A Gauss-Newton step: deltaP solves J * deltaP = deltaD in the least-squares sense,
            // moving computed distances toward measured ones.
            double p1 = centroid[0] + deltaP.get(0);
            double p2 = centroid[1] + deltaP.get(1);
            double p3 = centroid[2] + deltaP.get(2);

            // Only x and y are tested. The estimate from before this step is returned, so with a
            // step of 0.005 the answer is off by up to 0.01.
            if (Math.abs(p1 - centroid[0]) < TOLERANCE && Math.abs(p2 - centroid[1]) < TOLERANCE) {
                // return the solution if we are within tolerance
                return new Position(centroid[0], centroid[1]);
            }

            centroid[0] = p1;
            centroid[1] = p2;
            centroid[2] = p3;
        }

        // No x/y step fell below TOLERANCE within 7 iterations.
        return null;
    }
}
