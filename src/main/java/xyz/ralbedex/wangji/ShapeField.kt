/*
 * Builds three 216-point target clouds in tx at construction: points along the 12 edges of a cube
 * and of an octahedron, and a Fibonacci-sphere ball. project rotates one 3D point into a fixed
 * axonometric basis, applies yaw, then pitch, then perspective, and writes into the shared out
 * array, which the next call overwrites.
 */
package xyz.ralbedex.wangji

import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.ranges.coerceAtLeast

/** 由顶点 + 边连接表生成的点云
 *
 *  每个形态 216 点（12 条几何边每条 18 点 = 216），cube+octa 各自按几何边线性插值，
 *  ball 用斐波那契球。
 *
 *  投影先转到固定轴测基，再按偏航 / 俯仰旋转，最后做透视。
 */
internal class ShapeField {

    /** 形态索引与投影常量 */
    companion object {
        const val CUBE = 0
        const val OCTA = 1
        const val BALL = 2
        /**
         * Must stay a multiple of 12, because the interpolation picks the edge from i % 12 and the
         * step from i / 12.
         */
        const val N = 216                    // 每个形态的点数（12 条几何边 × 18 = 216）

        /** 形态数：cube / octa / ball */
        const val SHAPES = 3

        /**
         * The right, up and depth rows are mutually orthogonal unit vectors, so the basis change
         * keeps lengths.
         */
        private const val RX = 0.4082483f    // 轴测基：右轴 (1, 1, -2)/√6
        private const val RY = 0.4082483f
        private const val RZ = -0.8164966f
        private const val UX = 0.5773503f    // 上轴 1/√3
        private const val UY = 0.5773503f
        private const val UZ = 0.5773503f
        private const val FX = 0.7071068f    // 深度轴 1/√2
        private const val FY = -0.7071068f
        private const val FZ = 0.0f

        /** 透视相机距原点的距离 */
        private const val CAM = 5.2f
    }

    /** 3 × (N×3)：destination xyz */
    val tx: Array<FloatArray> = Array(SHAPES) { FloatArray(N * 3) }

    /** 各形态的顶点 xyz（cube 8 个、octa 6 个，ball 不用） */
    val verts = arrayOf(FloatArray(24), FloatArray(24), FloatArray(24))

    /** 各形态的顶点数 */
    val vcount = intArrayOf(8, 6, 0)
    /** 边顶点索引对，12 条几何边 cube/octa 各一份 */
    val edges = arrayOf(
        intArrayOf(0, 1, 1, 2, 2, 3, 3, 0, 4, 5, 5, 6, 6, 7, 7, 4, 0, 4, 1, 5, 2, 6, 3, 7),
        intArrayOf(0, 2, 0, 3, 0, 4, 0, 5, 1, 2, 1, 3, 1, 4, 1, 5, 2, 4, 2, 5, 3, 4, 3, 5),
        IntArray(0)
    )

    init {
        floatArrayOf(-1f, -1f, -1f, 1f, -1f, -1f, 1f, 1f, -1f, -1f, 1f, -1f,
            -1f, -1f, 1f, 1f, -1f, 1f, 1f, 1f, 1f, -1f, 1f, 1f).copyInto(verts[CUBE], 0, 0, 24)
        // Vertices run +x, -x, +y, -y, +z, -z and fill only 18 of the 24 slots; the octa edge list
        // joins every pair except opposite ones.
        floatArrayOf(1.15f, 0f, 0f, -1.15f, 0f, 0f, 0f, 1.15f, 0f, 0f, -1.15f, 0f, 0f, 0f, 1.15f, 0f, 0f, -1.15f)
            .copyInto(verts[OCTA], 0, 0, 18)

        // cube + octa：按几何边线性插值
        for (s in 0 until 2) {
            val v = verts[s]
            val e = edges[s]
            for (i in 0 until N) {
                val edge = (i % 12) * 2
                // Points sit at the middle of 18 equal steps and never on a vertex: for i = 25 the
                // edge slot is 1 and f = 2.5/18 ≈ 0.139, so on cube edge 1→2, y ≈ -0.72.
                val f = (i / 12 + 0.5f) / 18f
                val ax = e[edge]
                val bx = e[edge + 1]
                tx[s][i * 3] = v[ax * 3] + (v[bx * 3] - v[ax * 3]) * f
                tx[s][i * 3 + 1] = v[ax * 3 + 1] + (v[bx * 3 + 1] - v[ax * 3 + 1]) * f
                tx[s][i * 3 + 2] = v[ax * 3 + 2] + (v[bx * 3 + 2] - v[ax * 3 + 2]) * f
            }
        }
        // ball：斐波那契球（黄金角递增，点分布均匀）
        val golden = Math.PI.toFloat() * (3.0f - sqrt(5.0f))
        for (i in 0 until N) {
            val y = 1.0f - (i + 0.5f) / N * 2.0f
            // y runs evenly from just below 1 to just above -1; the clamp keeps sqrt away from
            // tiny negative rounding results.
            val r = sqrt((1.0f - y * y).coerceAtLeast(0f))
            val th = golden * i
            tx[BALL][i * 3] = cos(th) * r * 1.12f       // ball 半径 1.12
            tx[BALL][i * 3 + 1] = y * 1.12f
            tx[BALL][i * 3 + 2] = sin(th) * r * 1.12f
        }
    }

    /** 投影 3D 点到屏幕坐标，结果写入 out */
    fun project(
        x: Float, y: Float, z: Float,
        cx: Float, cy: Float, unit: Float,
        cyaw: Float, syaw: Float, cpit: Float, spit: Float
    ) {
        val zr = x * RX + y * RY + z * RZ
        val yr = x * UX + y * UY + z * UZ
        val xr = x * FX + y * FY + z * FZ
        // cyaw/syaw and cpit/spit act as cosine/sine pairs: yaw turns the right/depth plane, then
        // pitch turns up against the yawed depth.
        val zt = -zr * syaw + xr * cyaw
        val depth = yr * spit + zt * cpit
        // 透视：depth 越大越近，scale = CAM / (CAM - depth)
        val perspectiveScale = CAM / (CAM - depth)
        out[0] = cx + (zr * cyaw + xr * syaw) * unit * perspectiveScale
        // Subtracted so a larger up value lands higher on a screen whose y grows downward.
        out[1] = cy - (yr * cpit - zt * spit) * unit * perspectiveScale
        out[2] = depth
    }

    /** project() 的屏幕输出：[scrX, scrY, depth] */
    val out = FloatArray(3)
}
