/*
 * Converts an SVG path data string into an Android Path by walking it one command at a time.
 * getPath carries three pieces of state across commands: the current point, the last curve control
 * point and the subpath start. Number groups with no letter before them reuse the previous
 * command, and repeats after a moveto become lineto. Smooth cubic and quadratic commands reflect
 * the remembered control point. Arcs go through appendArc, which turns the endpoint form into a
 * center, start angle and sweep, using shared static scratch rect and matrices.
 */
package com.ixvazo.pandasuitesdk.core.misc.svg;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

public class PSCSVGParser {
    /**
     * Scratch objects shared by every appendArc call; their contents matter only within one call
     * and are overwritten by the next.
     */
    private static final RectF tempRect = new RectF();
    private static final Matrix tempMatrix = new Matrix();
    private static final Matrix tempInverseMatrix = new Matrix();

    /**
     * Returns the signed angle in degrees from vector u to vector v. Because atan2 is given (x, y)
     * rather than (y, x), ta - tb equals atan2(vy, vx) - atan2(uy, ux). For u = (1, 0) and v = (0,
     * 1) that is 90 - 0 = 90. Java's % keeps the sign, so the result lies strictly between -360
     * and 360.
     */
    static private float vectorAngle(float ux, float uy, float vx, float vy) {
        double ta = Math.atan2(ux, uy);
        double tb = Math.atan2(vx, vy);

        return (float) Math.toDegrees(ta - tb) % 360;
    }

    /**
     * Appends an elliptical arc from (x0, y0) to (x, y) by converting the endpoint form into a
     * center, start angle and sweep for Path.arcTo. getPath passes its current point as (x0, y0).
     */
    static private void appendArc(Path path, float x0, float y0, float x, float y, float rx, float ry, float xAxisRotation, int largeArcFlag, int sweepFlag) {
        // A zero radius degenerates to a straight line, and identical endpoints draw nothing at
        // all.
        if (rx == 0 || ry == 0) {
            path.lineTo(x, y);
            return;
        }
        if (x == x0 && y == y0) {
            return;
        }

        // Negative radii are treated as their magnitudes.
        rx = Math.abs(rx);
        ry = Math.abs(ry);

        // Degrees to radians.
        double phi = (float) Math.PI * xAxisRotation / 180;
        float sinphi = (float) Math.sin(phi);
        float cosphi = (float) Math.cos(phi);

        float dx2 = (x0 - x) / 2;
        float dy2 = (y0 - y) / 2;
        // Half the chord, rotated by -phi into the ellipse's own axes.
        float pxp = cosphi * dx2 + sinphi * dy2;
        float pyp = -sinphi * dx2 + dy2 * cosphi;

        // check that rx and ry large enough
        float pxp2 = pxp * pxp;
        float pyp2 = pyp * pyp;
        float rx2 = rx * rx;
        float ry2 = ry * ry;
        // The accuracy factor is some small percentage > 1
        float lambda = (pxp2 / rx2 + pyp2 / ry2) * 1.001f;
        if (lambda > 1) {
            // Scale rx and ry up so that both endpoints fit on the ellipse
            float scale = (float) Math.sqrt(lambda);
            rx *= scale;
            ry *= scale;
            rx2 = rx * rx;
            ry2 = ry * ry;
        }

        // step 2
        float rx2pyp2 = rx2 * pyp2;
        float ry2pxp2 = ry2 * pxp2;
        // Scale from the chord midpoint to the center. Its sign picks one of the two possible
        // centers and is negative when largeArcFlag equals sweepFlag.
        float coef = (float) Math.sqrt((rx2 * ry2 - rx2pyp2 - ry2pxp2) / (rx2pyp2 + ry2pxp2)) * ((largeArcFlag == sweepFlag) ? -1 : 1);
        float cxp = coef * rx * pyp / ry;
        float cyp = -coef * ry * pxp / rx;
        // The local center is rotated back by phi and shifted onto the chord midpoint to give the
        // center in path coordinates.
        float cx = cosphi * cxp - sinphi * cyp + (x0 + x) / 2;
        float cy = sinphi * cxp + cosphi * cyp + (y0 + y) / 2;

        // step 4
        float ux = (pxp - cxp) / rx;
        float uy = (pyp - cyp) / ry;
        // th1 is the start angle measured from the ellipse's x axis, and td is the signed sweep
        // from the start vector to the end vector.
        float th1 = vectorAngle(1, 0, ux, uy);
        float td = vectorAngle(ux, uy, (-pxp - cxp) / rx, (-pyp - cyp) / ry);

        // The sweep sign is forced to match the flag, so td = 90 with sweepFlag 0 becomes -270,
        // going the long way in the other direction.
        if (sweepFlag == 0 && td > 0)
            td -= 360;
        else if (sweepFlag != 0 && td < 0)
            td += 360;

        // Without rotation the arc lies on an axis-aligned oval, so arcTo can draw it directly.
        if ((xAxisRotation % 360) == 0) {
            tempRect.set(cx - rx, cy - ry, cx + rx, cy + ry);
            path.arcTo(tempRect, th1, td);
        } else {
            // For a rotated ellipse the whole path is moved into the ellipse's frame (centered at
            // the origin, unrotated), the arc is added there, and the path is moved back. The
            // inverse must come before arcTo and the forward matrix after, or existing segments
            // end up misplaced.
            tempRect.set(-rx, -ry, rx, ry);
            tempMatrix.reset();
            // Rotation first, then translation, maps local ellipse coordinates onto the center
            // (cx, cy).
            tempMatrix.postRotate(xAxisRotation);
            tempMatrix.postTranslate(cx, cy);
            tempMatrix.invert(tempInverseMatrix);
            path.transform(tempInverseMatrix);
            path.arcTo(tempRect, th1, td);
            path.transform(tempMatrix);
        }
    }

    /**
     * Returns null for null input. Otherwise it builds and returns a new Path, even for an empty
     * string.
     */
    public static Path getPath(String s) {
        if (s == null) {
            return null;
        }

        int n = s.length();
        PSCSVGParserHelper p = new PSCSVGParserHelper(s, 0);
        p.skipWhitespace();
        Path path = new Path();
        // The current point, last curve control point and subpath start all begin at the origin.
        float lastX = 0;
        float lastY = 0;
        float lastX1 = 0;
        float lastY1 = 0;
        float subPathStartX = 0;
        float subPathStartY = 0;
        // The most recent explicit command character, 0 until one is read.
        char prevCmd = 0;
        while (p.pos < n) {
            char cmd = s.charAt(p.pos);
            // A sign, a digit or a decimal point counts as the start of a repeated value.
            boolean isNumberStart = cmd == '+' || cmd == '-' || cmd == '.' || (cmd >= '0' && cmd <= '9');
            // 'm' - 1 is 'l' and 'M' - 1 is 'L', so numbers after a moveto become a lineto of the
            // same case. prevCmd stays the moveto, so later groups convert too. A number with no
            // usable previous command, such as at the start or after z, falls into the else
            // branch, where it is consumed as a command character and reaches the default case.
            if (isNumberStart && (prevCmd == 'm' || prevCmd == 'M')) {
                // Values following a moveto are really implied lineto commands
                cmd = (char) (prevCmd - 1);
            } else if (isNumberStart && "lhvcsqta".indexOf(Character.toLowerCase(prevCmd)) >= 0) {
                // The value applies to the last processed command
                cmd = prevCmd;
            } else {
                // Consume the command character and remember it for implicit repeats.
                p.advance();
                prevCmd = cmd;
            }

            // Stays true only for c, s, q, t and z, whose control points must survive the
            // housekeeping below.
            boolean wasQuadOrCubic = true;
            switch (cmd) {
                case 'z':
                case 'Z':
                    // Closing returns the current point to the subpath start, and the explicit
                    // moveTo plus the state reset make following relative commands start there.
                    path.close();
                    // Move back to the start of the subpath
                    // and update x,y accordingly
                    path.moveTo(subPathStartX, subPathStartY);
                    lastY = subPathStartY;
                    lastY1 = lastY;
                    lastX = subPathStartX;
                    lastX1 = lastX;
                    break;

                case 'm':
                case 'M':
                    float mx = p.nextFloat();
                    float my = p.nextFloat();
                    if (Character.isLowerCase(cmd)) {
                        // A relative moveto sets the new subpath start to the current point plus
                        // the offset.
                        subPathStartX = lastX + mx;
                        subPathStartY = lastY + my;
                        path.rMoveTo(mx, my);
                        lastX += mx;
                        lastY += my;
                    } else {
                        path.moveTo(mx, my);
                        lastX = mx;
                        subPathStartX = lastX;
                        lastY = my;
                        subPathStartY = lastY;
                    }
                    wasQuadOrCubic = false;
                    break;

                case 'l':
                case 'L':
                    float lx = p.nextFloat();
                    float ly = p.nextFloat();
                    if (Character.isLowerCase(cmd)) {
                        path.rLineTo(lx, ly);
                        lastX += lx;
                        lastY += ly;
                    } else {
                        path.lineTo(lx, ly);
                        lastX = lx;
                        lastY = ly;
                    }
                    wasQuadOrCubic = false;
                    break;
                case 'h':
                case 'H':
                    float hx = p.nextFloat();
                    if (Character.isLowerCase(cmd)) {
                        path.rLineTo(hx, 0);
                        lastX += hx;
                    } else {
                        // Absolute H keeps the current y.
                        path.lineTo(hx, lastY);
                        lastX = hx;
                    }
                    wasQuadOrCubic = false;
                    break;
                case 'v':
                case 'V':
                    float vy = p.nextFloat();
                    if (Character.isLowerCase(cmd)) {
                        path.rLineTo(0, vy);
                        lastY += vy;
                    } else {
                        path.lineTo(lastX, vy);
                        lastY = vy;
                    }
                    wasQuadOrCubic = false;
                    break;
                case 'c':
                case 'C':
                    // Cubic Bezier
                    float c1x = p.nextFloat();
                    float c1y = p.nextFloat();
                    float c2x = p.nextFloat();
                    float c2y = p.nextFloat();
                    float cx = p.nextFloat();
                    float cy = p.nextFloat();
                    if (Character.isLowerCase(cmd)) {
                        // Relative coords
                        c1x += lastX;
                        c1y += lastY;
                        c2x += lastX;
                        c2y += lastY;
                        cx += lastX;
                        cy += lastY;
                    }
                    path.cubicTo(c1x, c1y, c2x, c2y, cx, cy);
                    // Keep the second control point for a following 'S'
                    lastX1 = c2x;
                    lastY1 = c2y;
                    lastX = cx;
                    lastY = cy;
                    break;
                case 's':
                case 'S':
                    // We're given one control point (assumed to
                    // be a reflection from last)
                    c2x = p.nextFloat();
                    c2y = p.nextFloat();
                    cx = p.nextFloat();
                    cy = p.nextFloat();
                    if (Character.isLowerCase(cmd)) {
                        // Relative coords
                        c2x += lastX;
                        c2y += lastY;
                        cx += lastX;
                        cy += lastY;
                    }
                    // Last control point was the second control
                    // point of the last command. Calculate
                    // reflection here.
                    c1x = 2 * lastX - lastX1;
                    c1y = 2 * lastY - lastY1;
                    path.cubicTo(c1x, c1y, c2x, c2y, cx, cy);
                    lastX1 = c2x;
                    lastY1 = c2y;
                    lastX = cx;
                    lastY = cy;
                    break;

                case 'q':
                case 'Q':
                    // Quadratic Bezier
                    c1x = p.nextFloat();
                    c1y = p.nextFloat();
                    cx = p.nextFloat();
                    cy = p.nextFloat();
                    if (Character.isLowerCase(cmd)) {
                        // Relative coords
                        c1x += lastX;
                        c1y += lastY;
                        cx += lastX;
                        cy += lastY;
                    }
                    // Store the control point so a following T can reflect it.
                    lastX1 = c1x;
                    lastY1 = c1y;
                    lastX = cx;
                    lastY = cy;
                    path.quadTo(c1x, c1y, lastX, lastY);
                    break;
                case 't':
                case 'T':
                    // Shorthand quadratic Bezier
                    cx = p.nextFloat();
                    cy = p.nextFloat();
                    if (Character.isLowerCase(cmd)) {
                        // Relative coords
                        cx += lastX;
                        cy += lastY;
                    }
                    // Last control point was the control point
                    // of the last command. Calculate reflection
                    // here.
                    c1x = 2 * lastX - lastX1;
                    c1y = 2 * lastY - lastY1;
                    // The reflected point becomes the remembered control, so chained T commands
                    // keep reflecting.
                    lastX1 = c1x;
                    lastY1 = c1y;
                    path.quadTo(c1x, c1y, cx, cy);
                    lastX = cx;
                    lastY = cy;
                    break;

                case 'A':
                case 'a':
                    // Arcs
                    float rx = p.nextFloat();
                    float ry = p.nextFloat();
                    // phi is in degrees
                    float phi = p.nextFloat();
                    // Flags are read as integers, and appendArc only compares them with each other
                    // and with 0.
                    int largeArcFlag = p.nextFlag();
                    int sweepFlag = p.nextFlag();
                    float ax = p.nextFloat();
                    float ay = p.nextFloat();
                    if (Character.isLowerCase(cmd)) {
                        // Relative coords
                        ax += lastX;
                        ay += lastY;
                    }
                    // lastX and lastY still hold the arc's start here and are updated only
                    // afterwards.
                    appendArc(path, lastX, lastY, ax, ay, rx, ry, phi, largeArcFlag, sweepFlag);
                    lastX = ax;
                    lastY = ay;
                    wasQuadOrCubic = false;
                    break;
                default:
                    wasQuadOrCubic = false;
                    break;
            }

            // Do any common housekeeping
            if (!wasQuadOrCubic) {
                // For every other command the remembered control point collapses onto the current
                // point.
                lastX1 = lastX;
                lastY1 = lastY;
            }

            p.skipWhitespace();
        }
        return path;
    }
}
