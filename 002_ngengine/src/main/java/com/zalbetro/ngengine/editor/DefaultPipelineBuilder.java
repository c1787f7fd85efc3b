/*
 * Assembles ready-made node graphs for the editor, one per Preset constant. build dispatches to a
 * private builder method for that constant. Each builder creates a new Graph, instantiates nodes,
 * configures some node fields, and places each node through addNode. It then connects output ports
 * to input ports with linkByName. Every builder starts from a PmxModelNode and ends in a
 * ModelUpdateNode and a RenderOutputNode. The only shared state is the static layout constants,
 * and each call returns a graph that no other call touches.
 */
package com.zalbetro.ngengine.editor;

import com.zalbetro.ngengine.graph.Graph;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.nodes.control.LandControllerNode;
import com.zalbetro.ngengine.nodes.control.ModeDetectorNode;
import com.zalbetro.ngengine.nodes.data.InputDataNode;
import com.zalbetro.ngengine.nodes.data.TerrainDataNode;
import com.zalbetro.ngengine.nodes.data.TerrainScannerNode;
import com.zalbetro.ngengine.nodes.humanoid.Humanoid2PmxNode;
import com.zalbetro.ngengine.nodes.humanoid.HumanoidUpdateNode;
import com.zalbetro.ngengine.nodes.humanoid.Pmx2HumanoidNode;
import com.zalbetro.ngengine.nodes.humanoid.Ragdoll2HumanoidNode;
import com.zalbetro.ngengine.nodes.mm.BvhSkelOffsetNode;
import com.zalbetro.ngengine.nodes.mm.JumpControllerNode;
import com.zalbetro.ngengine.nodes.mm.MM3RuntimeNode;
import com.zalbetro.ngengine.nodes.mm.Mm3FeatureSchemaNode;
import com.zalbetro.ngengine.nodes.mm.Mm3ToHumanoidNode;
import com.zalbetro.ngengine.nodes.mm.Mmdb3ClipPlayerNode;
import com.zalbetro.ngengine.nodes.mm.Mmdb3DatabaseNode;
import com.zalbetro.ngengine.nodes.mm.RootMotionNode;
import com.zalbetro.ngengine.nodes.mm.TrajectorySimNode;
import com.zalbetro.ngengine.nodes.model.ModelUpdateNode;
import com.zalbetro.ngengine.nodes.model.PmxModelNode;
import com.zalbetro.ngengine.nodes.model.RenderOutputNode;
import com.zalbetro.ngengine.nodes.model.VmdMotionNode;
import com.zalbetro.ngengine.nodes.physics.PdControllerNode;
import com.zalbetro.ngengine.nodes.physics.PhysicsWorldNode;
import com.zalbetro.ngengine.nodes.physics.PmxSkel2RBNode;
import com.zalbetro.ngengine.nodes.physics.RB2PmxSkelNode;
import com.zalbetro.ngengine.nodes.physics.TerrainAdaptNode;
import com.zalbetro.ngengine.nodes.render.DebugRenderBonesNode;
import com.zalbetro.ngengine.nodes.render.DebugRenderPdNode;
import com.zalbetro.ngengine.nodes.render.DebugRenderPhysicsNode;
import com.zalbetro.ngengine.nodes.render.TerrainRenderNode;
import com.zalbetro.ngengine.nodes.render.TrajectoryRenderNode;

/**
 * Builds preconfigured {@link Graph} instances for common pipeline scenarios,
 * wiring the correct nodes and resources together.
 */
public final class DefaultPipelineBuilder {

    /**
     * The private constructor blocks instantiation; callers use only the static build method.
     */
    private DefaultPipelineBuilder() {}

    /**
     * Lists the eight pipelines build can produce; each constant stores a readable label, and
     * build has a matching case for every constant.
     */
    public enum Preset {
        SIMPLE_VMD("Simple VMD"),
        VMD_PHYSICS("VMD + Physics"),
        VMD_RAGDOLL("VMD + Ragdoll"),
        MM3_ANIMATION_PLAYER("MM3 Animation Player"),
        MM3_AP_PHYSICS("MM3 AP + Physics"),
        MM3_FULL_RETARGET("MM3 Full Retarget"),
        FULL_FUNCTION("Full Function"),
        TRAJECTORY_PREVIEW("Trajectory Preview");

        /**
         * Holds the readable name passed to the constructor, for example "VMD + Physics" for
         * VMD_PHYSICS; it has no effect on which graph is built.
         */
        public final String label;
        Preset(String label) { this.label = label; }
    }

    /**
     * The switch expression covers every constant with no default, so adding a Preset without a
     * case is a compile error. A null preset throws NullPointerException before any builder runs.
     * Each call builds a fresh Graph.
     */
    public static Graph build(Preset preset) {
        return switch (preset) {
            case SIMPLE_VMD          -> buildSimpleVmd();
            case VMD_PHYSICS         -> buildVmdPhysics();
            case VMD_RAGDOLL         -> buildVmdRagdoll();
            case MM3_ANIMATION_PLAYER -> buildMm3AnimationPlayer();
            case MM3_AP_PHYSICS      -> buildMm3ApPhysics();
            case MM3_FULL_RETARGET   -> buildMm3FullRetarget();
            case FULL_FUNCTION       -> buildFullFunction();
            case TRAJECTORY_PREVIEW  -> buildTrajectoryPreview();
        };
    }

    // Editor layout spacing and positions
    private static final float ROW = 200f, COL = 260f;
    /**
     * Y0 is the main row for the skeleton and render chain, and Y1 is the row for side branches.
     * Several builders declare local Y1 and Y2 (300 and 500) for further rows.
     */
    private static final float Y0 = 100f, Y1 = 300f;
    /**
     * RES_X is the column for resource nodes. Pipeline stage k sits at PIPE_X0 + k*COL; for
     * example, stage 5 lands at 350 + 5*260 = 1650.
     */
    private static final float RES_X = 50f, PIPE_X0 = 350f;

    /**
     * Builds a straight four-node chain on row Y0. x advances by COL after each placement, giving
     * columns 50, 310, 570 and 830.
     */
    private static Graph buildSimpleVmd() {
        Graph g = new Graph();
        float x = RES_X;
        Node pmx = addNode(g, new PmxModelNode(),    x, Y0); x += COL;
        Node vmd = addNode(g, new VmdMotionNode(),   x, Y0); x += COL;
        Node upd = addNode(g, new ModelUpdateNode(), x, Y0); x += COL;
        Node ren = addNode(g, new RenderOutputNode(),x, Y0);

        // PmxSkel chain
        g.linkByName(pmx.getId(), "PmxSkel", vmd.getId(), "PmxSkel");
        // The skeleton runs pmx → vmd → upd → ren, each node taking the upstream PmxSkel output as
        // its PmxSkel input. Reordering these links changes which stage each node reads.
        g.linkByName(vmd.getId(), "PmxSkel", upd.getId(), "PmxSkel");
        g.linkByName(upd.getId(), "PmxSkel", ren.getId(), "PmxSkel");
        // Mesh chain
        g.linkByName(pmx.getId(), "Mesh", vmd.getId(), "Mesh");
        // The mesh follows the same three hops as the skeleton, so vmd and upd both see it before
        // the render node.
        g.linkByName(vmd.getId(), "Mesh", upd.getId(), "Mesh");
        g.linkByName(upd.getId(), "Mesh", ren.getId(), "Mesh");
        // The Model output bypasses the motion and update nodes and goes straight from the
        // resource node to render.
        g.linkByName(pmx.getId(), "Model", ren.getId(), "Model");

        return g;
    }

    /**
     * Extends the simple chain with a rigid-body loop between upd and render. Main-path nodes sit
     * on Y0 and the two converters on Y1, at columns PIPE_X0 + k*COL up to 350 + 5*260 = 1650.
     */
    private static Graph buildVmdPhysics() {
        Graph g = new Graph();
        Node pmx = addNode(g, new PmxModelNode(),    RES_X,        Y0);
        Node vmd = addNode(g, new VmdMotionNode(),   PIPE_X0,      Y0);
        Node upd = addNode(g, new ModelUpdateNode(), PIPE_X0+COL,  Y0);
        Node s2rb= addNode(g, new PmxSkel2RBNode(),  PIPE_X0+2*COL,Y1);
        Node physW=addNode(g, new PhysicsWorldNode(),PIPE_X0+3*COL,Y0);
        Node rb2s= addNode(g, new RB2PmxSkelNode(),  PIPE_X0+4*COL,Y1);
        Node ren = addNode(g, new RenderOutputNode(),PIPE_X0+5*COL,Y0);

        g.linkByName(pmx.getId(), "PmxSkel", vmd.getId(), "PmxSkel");
        g.linkByName(vmd.getId(), "PmxSkel", upd.getId(), "PmxSkel");
        // upd's PmxSkel fans out to rb2s here and to s2rb below. Render reads rb2s's output rather
        // than upd's, so the skeleton it receives has passed through the rigid-body stage.
        g.linkByName(upd.getId(), "PmxSkel", rb2s.getId(), "PmxSkel"); // skel to RB2
        g.linkByName(rb2s.getId(), "PmxSkel", ren.getId(), "PmxSkel"); // render reads updated skel

        // The RigidBody chain runs pmx → s2rb → physics world → rb2s, and rejoins the skeleton
        // path at rb2s.
        g.linkByName(pmx.getId(), "RigidBody", s2rb.getId(), "RigidBody");
        g.linkByName(upd.getId(), "PmxSkel", s2rb.getId(), "PmxSkel");
        g.linkByName(s2rb.getId(), "RigidBody", physW.getId(), "RigidBody");
        g.linkByName(physW.getId(), "RigidBody", rb2s.getId(), "RigidBody");

        g.linkByName(pmx.getId(), "Mesh", vmd.getId(), "Mesh");
        g.linkByName(vmd.getId(), "Mesh", upd.getId(), "Mesh");
        g.linkByName(upd.getId(), "Mesh", ren.getId(), "Mesh");
        g.linkByName(pmx.getId(), "Model", ren.getId(), "Model");
        return g;
    }

    /**
     * Builds two separate physics worlds: one carries Ragdoll data and the other RigidBody data. A
     * humanoid path leaves upd through p2h and returns via rag2h and hUpd into h2p, whose skeleton
     * then drives the rigid-body stage and render.
     */
    private static Graph buildVmdRagdoll() {
        Graph g = new Graph();
        float Y2 = 500f;
        Node pmx  = addNode(g, new PmxModelNode(),      RES_X,           Y0);
        Node vmd  = addNode(g, new VmdMotionNode(),     PIPE_X0,         Y0);
        Node upd  = addNode(g, new ModelUpdateNode(),   PIPE_X0+COL,     Y0);
        Node p2h  = addNode(g, new Pmx2HumanoidNode(),  PIPE_X0+2*COL,   Y1);
        Node pdCtrl=addNode(g, new PdControllerNode(),  PIPE_X0+3*COL,   Y1);
        // tickMode is set on the instance before addNode, since addNode only positions and adds
        // the node. Only this ragdoll world gets the value 1; the RigidBody world created below
        // keeps its constructor value.
        PhysicsWorldNode physRagNode = new PhysicsWorldNode(); physRagNode.tickMode = 1;
        Node physRag= addNode(g, physRagNode,           PIPE_X0+4*COL,   Y1);
        Node rag2h= addNode(g, new Ragdoll2HumanoidNode(),PIPE_X0+5*COL, Y1);
        Node hUpd = addNode(g, new HumanoidUpdateNode(),PIPE_X0+6*COL,   Y1);
        Node h2p  = addNode(g, new Humanoid2PmxNode(),  PIPE_X0+7*COL,   Y1);
        // s2rb shares column PIPE_X0 + 7*COL = 2170 with h2p, one on Y0 and the other on Y1.
        Node s2rb = addNode(g, new PmxSkel2RBNode(),    PIPE_X0+7*COL,   Y0);
        Node physRB=addNode(g, new PhysicsWorldNode(),  PIPE_X0+8*COL,   Y0);
        Node rb2s = addNode(g, new RB2PmxSkelNode(),    PIPE_X0+9*COL,   Y0);
        Node ren  = addNode(g, new RenderOutputNode(),  PIPE_X0+10*COL,  Y0);

        // PmxSkel path: VMD → ModelUpdate → Humanoid2Pmx
        // → PmxSkel2RB / RB2PmxSkel → Render
        g.linkByName(pmx.getId(),  "PmxSkel", vmd.getId(),  "PmxSkel");
        g.linkByName(vmd.getId(),  "PmxSkel", upd.getId(),  "PmxSkel");
        // upd's skeleton feeds both p2h, which starts the humanoid path, and h2p, which ends it.
        g.linkByName(upd.getId(),  "PmxSkel", p2h.getId(),  "PmxSkel");
        g.linkByName(upd.getId(),  "PmxSkel", h2p.getId(),  "PmxSkel");
        // h2p's output fans out to s2rb and rb2s, so the rigid-body stage receives the skeleton
        // after the humanoid path has run.
        g.linkByName(h2p.getId(),  "PmxSkel", s2rb.getId(), "PmxSkel");
        g.linkByName(h2p.getId(),  "PmxSkel", rb2s.getId(), "PmxSkel");
        g.linkByName(rb2s.getId(), "PmxSkel", ren.getId(),  "PmxSkel");

        // Humanoid path: PMX → Pmx2Humanoid → PD / Ragdoll2Humanoid → HumanoidUpdate → Humanoid2Pmx
        g.linkByName(pmx.getId(),   "HumanoidSkel", p2h.getId(),   "HumanoidSkel");
        g.linkByName(p2h.getId(),   "HumanoidSkel", pdCtrl.getId(),"HumanoidSkel");
        g.linkByName(p2h.getId(),   "HumanoidSkel", rag2h.getId(), "HumanoidSkel");
        g.linkByName(rag2h.getId(), "HumanoidSkel", hUpd.getId(),  "HumanoidSkel");
        // hUpd receives both the humanoid skeleton from rag2h and the PMX skeleton from upd.
        g.linkByName(upd.getId(),   "PmxSkel",      hUpd.getId(),  "PmxSkel");
        // HumanoidUpdate feeds Humanoid2Pmx for retargeting
        g.linkByName(hUpd.getId(),  "HumanoidSkel", h2p.getId(),   "HumanoidSkel");

        // Ragdoll + physics
        g.linkByName(pmx.getId(),   "Ragdoll",      pdCtrl.getId(), "Ragdoll");
        g.linkByName(pdCtrl.getId(),"Ragdoll",      physRag.getId(),"Ragdoll");
        g.linkByName(physRag.getId(), "Ragdoll",    rag2h.getId(),  "Ragdoll");

        // Physics bodies (RB path)
        g.linkByName(pmx.getId(), "RigidBody", s2rb.getId(), "RigidBody");
        g.linkByName(s2rb.getId(), "RigidBody", physRB.getId(), "RigidBody");
        g.linkByName(physRB.getId(), "RigidBody", rb2s.getId(), "RigidBody");

        // Render inputs
        g.linkByName(pmx.getId(), "Mesh",  vmd.getId(), "Mesh");
        g.linkByName(vmd.getId(), "Mesh",  upd.getId(), "Mesh");
        g.linkByName(upd.getId(), "Mesh",  ren.getId(), "Mesh");
        g.linkByName(pmx.getId(), "Model", ren.getId(), "Model");

        return g;
    }

    /**
     * Drives the model from an MM3 database instead of a VMD file. Database → clip player →
     * Mm3ToHumanoid produces a humanoid pose, which h2p writes onto the PMX skeleton before update
     * and render. A bones debug node receives three skeleton views.
     */
    private static Graph buildMm3AnimationPlayer() {
        Graph g = new Graph();
        // This local Y1 hides the class field but has the same value, 300, so the layout is
        // unchanged.
        float Y1 = 300f;
        Node pmx     = addNode(g, new PmxModelNode(), RES_X, Y0);
        Mmdb3DatabaseNode dbNode = new Mmdb3DatabaseNode();
        // The path is assigned on the instance before the node is added. Each of the four MM3
        // builders repeats the same literal, so moving the database means editing all four.
        dbNode.databasePath = "D:/JaltaLixModProject/JaltaLixReborn/data/database.mmdb3";
        Node mmdb3   = addNode(g, dbNode, RES_X, Y1);
        Node clipPlayer = addNode(g, new Mmdb3ClipPlayerNode(), PIPE_X0, Y1);
        Node mm3h    = addNode(g, new Mm3ToHumanoidNode(), PIPE_X0, Y1);
        Node h2p     = addNode(g, new Humanoid2PmxNode(), PIPE_X0, Y0);
        Node upd     = addNode(g, new ModelUpdateNode(), PIPE_X0+COL, Y0);
        Node ren     = addNode(g, new RenderOutputNode(), PIPE_X0+2*COL, Y0);
        Node dbg     = addNode(g, new DebugRenderBonesNode(), PIPE_X0+2*COL, Y1);
        // The skeleton runs pmx → h2p → upd → ren, and h2p is where the database-driven humanoid
        // pose enters the PMX skeleton.
        g.linkByName(pmx.getId(), "PmxSkel", h2p.getId(), "PmxSkel");
        g.linkByName(h2p.getId(), "PmxSkel", upd.getId(), "PmxSkel");
        g.linkByName(upd.getId(), "PmxSkel", ren.getId(), "PmxSkel");
        g.linkByName(pmx.getId(), "HumanoidSkel", mm3h.getId(), "HumanoidSkel");
        g.linkByName(mm3h.getId(), "HumanoidSkel", h2p.getId(), "HumanoidSkel");
        // The database reaches mm3h only through the clip player, which re-exports it on its own
        // Database output at the last of these links. The full-retarget builders instead link
        // mmdb3 to mm3h directly.
        g.linkByName(mmdb3.getId(), "Database", clipPlayer.getId(), "Database");
        g.linkByName(clipPlayer.getId(), "BoneRotations", mm3h.getId(), "BoneRotations");
        g.linkByName(clipPlayer.getId(), "BonePositions", mm3h.getId(), "BonePositions");
        g.linkByName(clipPlayer.getId(), "Database", mm3h.getId(), "Database");
        g.linkByName(pmx.getId(), "Mesh", upd.getId(), "Mesh");
        g.linkByName(upd.getId(), "Mesh", ren.getId(), "Mesh");
        g.linkByName(pmx.getId(), "Model", ren.getId(), "Model");
        // This node is placed at PIPE_X0 + 3*COL = 1130, Y1 + 200 = 500. As everywhere in this
        // file, it is added before any link refers to its id.
        Node bvhLocal = addNode(g, new BvhSkelOffsetNode(), PIPE_X0 + 3*COL, Y1 + 200f);
        g.linkByName(clipPlayer.getId(), "BvhSkelState", bvhLocal.getId(), "BvhSkelState");
        // The debug node reads the PMX skeleton after update, the humanoid skeleton from mm3h, and
        // the BVH skeleton from bvhLocal.
        g.linkByName(upd.getId(), "PmxSkel", dbg.getId(), "PmxSkel");
        g.linkByName(mm3h.getId(), "HumanoidSkel", dbg.getId(), "HumanoidSkel");
        g.linkByName(bvhLocal.getId(), "BvhSkel", dbg.getId(), "BvhSkel");
        return g;
    }

    /**
     * Combines the animation-player wiring with the rigid-body loop from buildVmdPhysics. The
     * debug node reads its PMX skeleton from rb2s, after physics, instead of from upd.
     */
    private static Graph buildMm3ApPhysics() {
        Graph g = new Graph();
        float Y1 = 300f;
        Node pmx         = addNode(g, new PmxModelNode(), RES_X, Y0);
        Mmdb3DatabaseNode dbNode = new Mmdb3DatabaseNode();
        dbNode.databasePath = "D:/JaltaLixModProject/JaltaLixReborn/data/database.mmdb3";
        Node mmdb3       = addNode(g, dbNode, RES_X, Y1);
        Node clipPlayer  = addNode(g, new Mmdb3ClipPlayerNode(), PIPE_X0, Y1);
        Node mm3h        = addNode(g, new Mm3ToHumanoidNode(), PIPE_X0, Y1);
        Node h2p         = addNode(g, new Humanoid2PmxNode(), PIPE_X0, Y0);
        Node upd         = addNode(g, new ModelUpdateNode(), PIPE_X0+COL, Y0);
        Node s2rb        = addNode(g, new PmxSkel2RBNode(), PIPE_X0+2*COL, Y1);
        Node physW       = addNode(g, new PhysicsWorldNode(), PIPE_X0+3*COL, Y0);
        Node rb2s        = addNode(g, new RB2PmxSkelNode(), PIPE_X0+4*COL, Y1);
        Node ren         = addNode(g, new RenderOutputNode(), PIPE_X0+5*COL, Y0);
        Node dbg         = addNode(g, new DebugRenderBonesNode(), PIPE_X0+5*COL, Y1);

        g.linkByName(pmx.getId(), "PmxSkel", h2p.getId(), "PmxSkel");
        g.linkByName(h2p.getId(), "PmxSkel", upd.getId(), "PmxSkel");
        // upd's skeleton fans out to both s2rb and rb2s, and only rb2s's output continues to
        // render.
        g.linkByName(upd.getId(), "PmxSkel", s2rb.getId(), "PmxSkel");
        g.linkByName(upd.getId(), "PmxSkel", rb2s.getId(), "PmxSkel");
        g.linkByName(rb2s.getId(), "PmxSkel", ren.getId(), "PmxSkel");

        g.linkByName(pmx.getId(), "HumanoidSkel", mm3h.getId(), "HumanoidSkel");
        g.linkByName(mm3h.getId(), "HumanoidSkel", h2p.getId(), "HumanoidSkel");

        g.linkByName(mmdb3.getId(), "Database", clipPlayer.getId(), "Database");
        g.linkByName(clipPlayer.getId(), "BoneRotations", mm3h.getId(), "BoneRotations");
        g.linkByName(clipPlayer.getId(), "BonePositions", mm3h.getId(), "BonePositions");
        g.linkByName(clipPlayer.getId(), "Database", mm3h.getId(), "Database");

        g.linkByName(pmx.getId(),  "RigidBody", s2rb.getId(),  "RigidBody");
        g.linkByName(s2rb.getId(), "RigidBody", physW.getId(), "RigidBody");
        g.linkByName(physW.getId(),"RigidBody", rb2s.getId(),  "RigidBody");

        g.linkByName(pmx.getId(), "Mesh",  upd.getId(), "Mesh");
        g.linkByName(upd.getId(), "Mesh",  ren.getId(), "Mesh");
        g.linkByName(pmx.getId(), "Model", ren.getId(), "Model");
        Node bvhLocal = addNode(g, new BvhSkelOffsetNode(), PIPE_X0 + 3*COL, Y1 + 200f);
        g.linkByName(clipPlayer.getId(), "BvhSkelState", bvhLocal.getId(), "BvhSkelState");
        // Because this PmxSkel comes from rb2s, the debug view includes the rigid-body stage,
        // unlike the animation-player preset, which reads it from upd.
        g.linkByName(rb2s.getId(), "PmxSkel", dbg.getId(), "PmxSkel");
        g.linkByName(mm3h.getId(), "HumanoidSkel", dbg.getId(), "HumanoidSkel");
        g.linkByName(bvhLocal.getId(), "BvhSkel", dbg.getId(), "BvhSkel");
        return g;
    }

    /**
     * Replaces the clip player with MM3RuntimeNode. That node is steered by a trajectory
     * simulation through a feature schema and by a jump controller. Root motion is inserted
     * between mm3h and h2p, and a trajectory render node draws both the simulated and the matched
     * trajectories.
     */
    private static Graph buildMm3FullRetarget() {
        Graph g = new Graph();
        float Y1 = 300f, Y2 = 500f;
        Node pmx      = addNode(g, new PmxModelNode(),             RES_X,    Y0);
        Mmdb3DatabaseNode dbNode = new Mmdb3DatabaseNode();
        dbNode.databasePath = "D:/JaltaLixModProject/JaltaLixReborn/data/database.mmdb3";
        Node mmdb3    = addNode(g, dbNode,                         RES_X,    Y1);
        // trajSim sits at RES_X + 40 = 90 and featSchema at RES_X + 170 = 220, both on row Y1.
        Node trajSim  = addNode(g, new TrajectorySimNode(),        RES_X+40, Y1);
        Node featSchema=addNode(g, new Mm3FeatureSchemaNode(),     RES_X+170,Y1);
        Node mm3      = addNode(g, new MM3RuntimeNode(),           PIPE_X0,   Y1);
        Node jumpCtrl = addNode(g, new JumpControllerNode(),       RES_X+40, Y2);
        Node mm3h     = addNode(g, new Mm3ToHumanoidNode(),        PIPE_X0,   Y1);
        Node rootMotion=addNode(g, new RootMotionNode(),           PIPE_X0,   Y1+100f);
        Node h2p      = addNode(g, new Humanoid2PmxNode(),         PIPE_X0,   Y0);
        Node upd      = addNode(g, new ModelUpdateNode(),          PIPE_X0+COL, Y0);
        Node s2rb     = addNode(g, new PmxSkel2RBNode(),           PIPE_X0+2*COL, Y1);
        Node physW    = addNode(g, new PhysicsWorldNode(),         PIPE_X0+3*COL, Y0);
        Node rb2s     = addNode(g, new RB2PmxSkelNode(),           PIPE_X0+4*COL, Y1);
        Node ren      = addNode(g, new RenderOutputNode(),         PIPE_X0+5*COL, Y0);
        Node dbg      = addNode(g, new DebugRenderBonesNode(),      PIPE_X0+5*COL, Y1);
        Node trajRen  = addNode(g, new TrajectoryRenderNode(),     PIPE_X0+5*COL, Y2);

        // PmxSkel → Humanoid chain for retargeting.
        g.linkByName(pmx.getId(), "PmxSkel", h2p.getId(), "PmxSkel");
        g.linkByName(h2p.getId(), "PmxSkel", upd.getId(), "PmxSkel");
        g.linkByName(upd.getId(), "PmxSkel", s2rb.getId(), "PmxSkel");
        // Second skeleton branch through RB2PmxSkel to Render.
        g.linkByName(upd.getId(), "PmxSkel", rb2s.getId(), "PmxSkel");
        g.linkByName(rb2s.getId(), "PmxSkel", ren.getId(), "PmxSkel");

        g.linkByName(pmx.getId(), "HumanoidSkel", mm3h.getId(), "HumanoidSkel");
        // Retargeted humanoid pose passes through root motion.
        g.linkByName(mm3h.getId(), "HumanoidSkel", rootMotion.getId(), "HumanoidSkel");
        g.linkByName(rootMotion.getId(), "HumanoidSkel", h2p.getId(), "HumanoidSkel");
        // mmdb3's Database output has three consumers here: mm3, mm3h and featSchema.
        g.linkByName(mmdb3.getId(), "Database", mm3.getId(), "Database");

        g.linkByName(mm3.getId(), "BoneRotations", mm3h.getId(), "BoneRotations");
        g.linkByName(mm3.getId(), "BonePositions", mm3h.getId(), "BonePositions");
        g.linkByName(mmdb3.getId(), "Database", mm3h.getId(), "Database");

        // Simulated state feeds root-motion.
        g.linkByName(mm3.getId(), "SimBonePos", rootMotion.getId(), "SimBonePos");
        g.linkByName(mm3.getId(), "SimBoneRot", rootMotion.getId(), "SimBoneRot");

        // Jump controller steers DB retrieval + simulated root.
        g.linkByName(jumpCtrl.getId(), "SearchTag", mm3.getId(), "SearchTag");
        g.linkByName(jumpCtrl.getId(), "RootYOffset", rootMotion.getId(), "RootYOffset");
        g.linkByName(jumpCtrl.getId(), "RootYOffset", mm3.getId(), "RootYOffset");

        // ── Multi-frame trajectory → Feature Schema → MM3 ──
        g.linkByName(trajSim.getId(), "TrajPos", featSchema.getId(), "TrajPos");
        g.linkByName(trajSim.getId(), "TrajDir", featSchema.getId(), "TrajDir");
        g.linkByName(trajSim.getId(), "PastTrajPos", featSchema.getId(), "PastTrajPos");
        g.linkByName(trajSim.getId(), "PastTrajDir", featSchema.getId(), "PastTrajDir");
        g.linkByName(mmdb3.getId(), "Database", featSchema.getId(), "Database");
        g.linkByName(featSchema.getId(), "FeatureQuery", mm3.getId(), "FeatureQuery");

        g.linkByName(pmx.getId(), "RigidBody", s2rb.getId(), "RigidBody");
        g.linkByName(s2rb.getId(), "RigidBody", physW.getId(), "RigidBody");
        g.linkByName(physW.getId(), "RigidBody", rb2s.getId(), "RigidBody");

        // Trajectory render inputs
        g.linkByName(trajSim.getId(), "SimPos", trajRen.getId(), "SimPos");
        g.linkByName(trajSim.getId(), "SimRot", trajRen.getId(), "SimRot");
        g.linkByName(trajSim.getId(), "SimVel", trajRen.getId(), "SimVel");
        g.linkByName(trajSim.getId(), "DesVel", trajRen.getId(), "DesVel");
        g.linkByName(trajSim.getId(), "TrajPos", trajRen.getId(), "TrajPos");
        g.linkByName(trajSim.getId(), "TrajDir", trajRen.getId(), "TrajDir");
        g.linkByName(trajSim.getId(), "PastTrajPos", trajRen.getId(), "PastTrajPos");
        g.linkByName(trajSim.getId(), "PastTrajDir", trajRen.getId(), "PastTrajDir");
        // Matched data from MM3RuntimeNode
        g.linkByName(mm3.getId(), "MatchedTrajPos", trajRen.getId(), "MatchedTrajPos");
        g.linkByName(mm3.getId(), "MatchedTrajDir", trajRen.getId(), "MatchedTrajDir");
        g.linkByName(mm3.getId(), "MatchedPastTrajPos", trajRen.getId(), "MatchedPastTrajPos");
        g.linkByName(mm3.getId(), "MatchedPastTrajDir", trajRen.getId(), "MatchedPastTrajDir");
        // linkByName pairs explicitly named ports, so source and target names may differ; here
        // mm3's SimBonePos feeds trajRen's MatchedSimPos.
        g.linkByName(mm3.getId(), "SimBonePos", trajRen.getId(), "MatchedSimPos");
        g.linkByName(mm3.getId(), "SimBoneRot", trajRen.getId(), "MatchedSimRot");
        g.linkByName(mm3.getId(), "MatchInfo", trajRen.getId(), "MatchInfo");

        // bvhLocal is placed at PIPE_X0 + 3*COL = 1130 on row Y2 = 500, in the same column as
        // physW on Y0.
        Node bvhLocal = addNode(g, new BvhSkelOffsetNode(), PIPE_X0+3*COL, Y2);
        g.linkByName(mm3.getId(), "BvhSkelState", bvhLocal.getId(), "BvhSkelState");
        g.linkByName(rb2s.getId(), "PmxSkel", dbg.getId(), "PmxSkel");
        // The debug node's humanoid skeleton comes from mm3h, before root motion is applied.
        g.linkByName(mm3h.getId(), "HumanoidSkel", dbg.getId(), "HumanoidSkel");
        g.linkByName(bvhLocal.getId(), "BvhSkel", dbg.getId(), "BvhSkel");

        // Render mesh
        g.linkByName(pmx.getId(), "Mesh", upd.getId(), "Mesh");
        g.linkByName(upd.getId(), "Mesh", ren.getId(), "Mesh");
        g.linkByName(pmx.getId(), "Model", ren.getId(), "Model");
        return g;
    }

    /**
     * Builds the largest graph, adding several stages to the full-retarget wiring. Input and
     * terrain data feed a mode detector that enables a land controller. The land controller's pose
     * drives a ragdoll path tuned by a PD preset and adapted to terrain. A terrain scanner
     * supplies scene boxes to the ragdoll world, the terrain render and the trajectory simulation,
     * and debug renderers show physics and PD state.
     */
    private static Graph buildFullFunction() {
        Graph g = new Graph();
        float Y1 = 300f, Y2 = 500f;
        // Resource & control nodes (col 0)
        Node pmx       = addNode(g, new PmxModelNode(),             RES_X,    Y0);
        Mmdb3DatabaseNode dbNode = new Mmdb3DatabaseNode();
        dbNode.databasePath = "D:/JaltaLixModProject/JaltaLixReborn/data/database.mmdb3";
        Node mmdb3     = addNode(g, dbNode,                         RES_X,    Y1);
        Node inputData = addNode(g, new InputDataNode(),            RES_X,    Y2);
        Node terrainData = addNode(g, new TerrainDataNode(),        RES_X,    Y2+200f);
        // Mode detection
        Node modeDet   = addNode(g, new ModeDetectorNode(),         RES_X+40, Y2);
        // Trajectory + animation
        TrajectorySimNode trajSimNode = new TrajectorySimNode();
        // The preset field and the applyPreset argument are given the same index, 0, on the
        // instance before it is added.
        trajSimNode.trajPreset = 0;
        trajSimNode.applyPreset(0);
        Node trajSim   = addNode(g, trajSimNode,                    RES_X+40, Y1);
        Mm3FeatureSchemaNode featSchemaNode = new Mm3FeatureSchemaNode();
        // Only this builder sets these two feature-schema fields, to 30 and 0.5; the other
        // builders use a freshly constructed node.
        featSchemaNode.pastFadeFrames = 30;
        featSchemaNode.poseScaleActive = 0.5f;
        Node featSchema= addNode(g, featSchemaNode,                 RES_X+170,Y1);
        MM3RuntimeNode mm3Node = new MM3RuntimeNode();
        mm3Node.mm3Preset = 0;
        mm3Node.applyPreset(0);
        Node mm3       = addNode(g, mm3Node,                        PIPE_X0,   Y1);
        Node jumpCtrl  = addNode(g, new JumpControllerNode(),       RES_X+40, Y2+200f);
        Node mm3h      = addNode(g, new Mm3ToHumanoidNode(),        PIPE_X0,   Y1);
        Node landCtrl  = addNode(g, new LandControllerNode(),       PIPE_X0,   Y1+100f);
        // Ragdoll pipeline
        PdControllerNode pdCtrlNode = new PdControllerNode();
        // The PD controller gets preset index 2 through both its field and applyPreset before
        // being added.
        pdCtrlNode.pdPreset = 2;
        pdCtrlNode.applyPreset(2);
        Node pdCtrl    = addNode(g, pdCtrlNode,                     PIPE_X0+COL, Y1);
        // As in buildVmdRagdoll, only the ragdoll world gets tickMode 1; physRB below keeps its
        // constructor value.
        PhysicsWorldNode physRagNode = new PhysicsWorldNode(); physRagNode.tickMode = 1;
        Node physRag   = addNode(g, physRagNode,                    PIPE_X0+2*COL, Y1);
        Node terrainAdapt=addNode(g, new TerrainAdaptNode(),        PIPE_X0+3*COL, Y1);
        Node rag2h     = addNode(g, new Ragdoll2HumanoidNode(),     PIPE_X0+4*COL, Y1);
        Node hUpd      = addNode(g, new HumanoidUpdateNode(),       PIPE_X0+5*COL, Y1);
        Node h2p       = addNode(g, new Humanoid2PmxNode(),         PIPE_X0+6*COL, Y0);
        Node upd       = addNode(g, new ModelUpdateNode(),          PIPE_X0+7*COL, Y0);
        // Output: rigid-body physics + render
        Node s2rb      = addNode(g, new PmxSkel2RBNode(),           PIPE_X0+8*COL, Y1);
        Node physRB    = addNode(g, new PhysicsWorldNode(),         PIPE_X0+9*COL, Y0);
        Node rb2s      = addNode(g, new RB2PmxSkelNode(),           PIPE_X0+10*COL,Y1);
        // The output nodes stack in column PIPE_X0 + 11*COL = 3210, at rows 100, 300, 500, and
        // later 700, 900 and 1100.
        Node ren       = addNode(g, new RenderOutputNode(),         PIPE_X0+11*COL,Y0);
        Node dbg       = addNode(g, new DebugRenderBonesNode(),      PIPE_X0+11*COL,Y1);
        Node trajRen   = addNode(g, new TrajectoryRenderNode(),     PIPE_X0+11*COL,Y2);
        // Scene terrain + debug renders
        Node terrainScanner = addNode(g, new TerrainScannerNode(),  PIPE_X0, Y2+400f);
        Node terrainRender  = addNode(g, new TerrainRenderNode(),   PIPE_X0+11*COL, Y2+200f);
        Node physDbg        = addNode(g, new DebugRenderPhysicsNode(), PIPE_X0+11*COL, Y2+400f);
        Node pdDiag         = addNode(g, new DebugRenderPdNode(),      PIPE_X0+11*COL, Y2+600f);

        // ── Input / mode detection ──
        g.linkByName(terrainData.getId(), "InWater", modeDet.getId(), "InWater");
        g.linkByName(terrainData.getId(), "OnGround", modeDet.getId(), "OnGround");
        g.linkByName(inputData.getId(), "FlyToggle", modeDet.getId(), "FlyToggle");
        // LookYaw skips the mode detector and goes straight to the trajectory simulation.
        g.linkByName(inputData.getId(), "LookYaw", trajSim.getId(), "LookYaw");
        g.linkByName(modeDet.getId(), "LandEnabled", landCtrl.getId(), "Enable");

        // PmxSkel → Humanoid (retargeting)
        g.linkByName(pmx.getId(), "PmxSkel",          h2p.getId(),  "PmxSkel");
        g.linkByName(h2p.getId(), "PmxSkel",          upd.getId(),  "PmxSkel");
        g.linkByName(upd.getId(), "PmxSkel",          s2rb.getId(), "PmxSkel");
        g.linkByName(upd.getId(), "PmxSkel",          rb2s.getId(), "PmxSkel");
        g.linkByName(rb2s.getId(), "PmxSkel",          ren.getId(),  "PmxSkel");
        g.linkByName(pmx.getId(), "HumanoidSkel",     mm3h.getId(), "HumanoidSkel");
        // landCtrl is inserted after mm3h, and both pdCtrl and rag2h read its HumanoidSkel, so the
        // ragdoll path starts from the land controller's pose.
        g.linkByName(mm3h.getId(), "HumanoidSkel",    landCtrl.getId(),"HumanoidSkel");
        // Land mode: landCtrl → ragdoll pipeline
        g.linkByName(landCtrl.getId(), "HumanoidSkel", pdCtrl.getId(), "HumanoidSkel");
        g.linkByName(landCtrl.getId(), "HumanoidSkel", rag2h.getId(),  "HumanoidSkel");
        g.linkByName(rag2h.getId(),"HumanoidSkel",     hUpd.getId(),   "HumanoidSkel");
        // Here hUpd takes its PMX skeleton straight from pmx, whereas buildVmdRagdoll feeds it
        // from upd.
        g.linkByName(pmx.getId(), "PmxSkel",         hUpd.getId(),   "PmxSkel");
        // HumanoidUpdate → Humanoid2PmxNode
        g.linkByName(hUpd.getId(), "HumanoidSkel",    h2p.getId(),    "HumanoidSkel");

        // ── Ragdoll path ──
        g.linkByName(pmx.getId(),  "Ragdoll",         pdCtrl.getId(),   "Ragdoll");
        g.linkByName(pdCtrl.getId(),"Ragdoll",         physRag.getId(),  "Ragdoll");
        // Ragdoll → TerrainAdapt → Ragdoll2Humanoid
        g.linkByName(physRag.getId(),"Ragdoll",        terrainAdapt.getId(), "Ragdoll");
        g.linkByName(terrainAdapt.getId(),"Ragdoll",   rag2h.getId(),        "Ragdoll");
        // Scene terrain → physics
        g.linkByName(terrainScanner.getId(), "SceneBoxes", physRag.getId(),   "SceneBoxes");
        // Scene terrain → render and trajectory
        g.linkByName(terrainScanner.getId(), "SceneBoxes", terrainRender.getId(), "SceneBoxes");
        g.linkByName(terrainScanner.getId(), "SceneBoxes", trajSim.getId(), "SceneBoxes");

        // ── Animation pipeline ──
        g.linkByName(mmdb3.getId(), "Database", mm3.getId(), "Database");
        g.linkByName(mm3.getId(), "BoneRotations", mm3h.getId(), "BoneRotations");
        g.linkByName(mm3.getId(), "BonePositions", mm3h.getId(), "BonePositions");
        g.linkByName(mmdb3.getId(), "Database", mm3h.getId(), "Database");
        // Simulated state feeds the land controller
        g.linkByName(trajSim.getId(), "SimPos", landCtrl.getId(), "SimPos");
        g.linkByName(trajSim.getId(), "SimRot", landCtrl.getId(), "SimRot");
        g.linkByName(mm3.getId(), "SimBonePos", landCtrl.getId(), "SimBonePos");
        g.linkByName(mm3.getId(), "SimBoneRot", landCtrl.getId(), "SimBoneRot");
        // Jump controller steers DB retrieval + simulated root
        g.linkByName(jumpCtrl.getId(), "SearchTag", mm3.getId(), "SearchTag");
        g.linkByName(jumpCtrl.getId(), "RootYOffset", landCtrl.getId(), "RootYOffset");
        g.linkByName(jumpCtrl.getId(), "RootYOffset", mm3.getId(), "RootYOffset");
        // RootYOffset reaches three nodes here, adding trajSim to the two used in the
        // full-retarget preset.
        g.linkByName(jumpCtrl.getId(), "RootYOffset", trajSim.getId(), "RootYOffset");
        // ── Multi-frame trajectory → Feature Schema → MM3 ──
        g.linkByName(trajSim.getId(), "TrajPos", featSchema.getId(), "TrajPos");
        g.linkByName(trajSim.getId(), "TrajDir", featSchema.getId(), "TrajDir");
        g.linkByName(trajSim.getId(), "PastTrajPos", featSchema.getId(), "PastTrajPos");
        g.linkByName(trajSim.getId(), "PastTrajDir", featSchema.getId(), "PastTrajDir");
        g.linkByName(mmdb3.getId(), "Database", featSchema.getId(), "Database");
        g.linkByName(featSchema.getId(), "FeatureQuery", mm3.getId(), "FeatureQuery");
        // The rigid-body chain uses physRB, kept separate from the ragdoll world physRag.
        g.linkByName(pmx.getId(), "RigidBody",       s2rb.getId(),    "RigidBody");
        g.linkByName(s2rb.getId(), "RigidBody",       physRB.getId(),  "RigidBody");
        g.linkByName(physRB.getId(), "RigidBody",      rb2s.getId(),    "RigidBody");

        // Trajectory render inputs
        g.linkByName(trajSim.getId(), "SimPos", trajRen.getId(), "SimPos");
        g.linkByName(trajSim.getId(), "SimRot", trajRen.getId(), "SimRot");
        g.linkByName(trajSim.getId(), "SimVel", trajRen.getId(), "SimVel");
        g.linkByName(trajSim.getId(), "DesVel", trajRen.getId(), "DesVel");
        g.linkByName(trajSim.getId(), "TrajPos", trajRen.getId(), "TrajPos");
        g.linkByName(trajSim.getId(), "TrajDir", trajRen.getId(), "TrajDir");
        g.linkByName(trajSim.getId(), "PastTrajPos", trajRen.getId(), "PastTrajPos");
        g.linkByName(trajSim.getId(), "PastTrajDir", trajRen.getId(), "PastTrajDir");
        g.linkByName(mm3.getId(), "MatchedTrajPos", trajRen.getId(), "MatchedTrajPos");
        g.linkByName(mm3.getId(), "MatchedTrajDir", trajRen.getId(), "MatchedTrajDir");
        g.linkByName(mm3.getId(), "MatchedPastTrajPos", trajRen.getId(), "MatchedPastTrajPos");
        g.linkByName(mm3.getId(), "MatchedPastTrajDir", trajRen.getId(), "MatchedPastTrajDir");
        g.linkByName(mm3.getId(), "SimBonePos", trajRen.getId(), "MatchedSimPos");
        g.linkByName(mm3.getId(), "SimBoneRot", trajRen.getId(), "MatchedSimRot");
        g.linkByName(mm3.getId(), "MatchInfo", trajRen.getId(), "MatchInfo");

        Node bvhLocal = addNode(g, new BvhSkelOffsetNode(), PIPE_X0+3*COL, Y2);
        g.linkByName(mm3.getId(), "BvhSkelState", bvhLocal.getId(), "BvhSkelState");
        g.linkByName(rb2s.getId(), "PmxSkel", dbg.getId(), "PmxSkel");
        // The debug humanoid skeleton comes from hUpd, after the ragdoll path, rather than from
        // mm3h as in the full-retarget preset.
        g.linkByName(hUpd.getId(), "HumanoidSkel", dbg.getId(), "HumanoidSkel");
        g.linkByName(bvhLocal.getId(), "BvhSkel", dbg.getId(), "BvhSkel");

        // Render mesh
        g.linkByName(pmx.getId(), "Mesh",  upd.getId(), "Mesh");
        g.linkByName(upd.getId(), "Mesh",  ren.getId(), "Mesh");
        g.linkByName(pmx.getId(), "Model", ren.getId(), "Model");

        // Debug renders
        g.linkByName(physRB.getId(), "RigidBody", physDbg.getId(), "RigidBody");
        g.linkByName(terrainAdapt.getId(), "Ragdoll", physDbg.getId(), "Ragdoll");
        g.linkByName(terrainAdapt.getId(), "Ragdoll", pdDiag.getId(), "Ragdoll");
        return g;
    }

    /**
     * Combines the simple VMD chain with an independent trajSim → trajRen pair; no link connects
     * the two parts. trajRen receives only six of the trajectory outputs, with no past or matched
     * inputs.
     */
    private static Graph buildTrajectoryPreview() {
        Graph g = new Graph();
        // Minimal pipeline: resource → skel path + trajectory → render
        Node pmx = addNode(g, new PmxModelNode(),       RES_X,    Y0);
        // Columns run RES_X + k*COL, giving 50, 310, 570 and 830, the same as buildSimpleVmd.
        Node vmd = addNode(g, new VmdMotionNode(),      RES_X+COL,  Y0);
        Node upd = addNode(g, new ModelUpdateNode(),    RES_X+2*COL, Y0);
        Node ren = addNode(g, new RenderOutputNode(),   RES_X+3*COL, Y0);

        // Trajectory pipeline
        Node trajSim = addNode(g, new TrajectorySimNode(),  RES_X, Y1);
        Node trajRen = addNode(g, new TrajectoryRenderNode(), RES_X+COL, Y1);

        // Skel path
        g.linkByName(pmx.getId(), "PmxSkel", vmd.getId(), "PmxSkel");
        g.linkByName(vmd.getId(), "PmxSkel", upd.getId(), "PmxSkel");
        g.linkByName(upd.getId(), "PmxSkel", ren.getId(), "PmxSkel");
        g.linkByName(pmx.getId(), "Mesh",  vmd.getId(), "Mesh");
        g.linkByName(vmd.getId(), "Mesh",  upd.getId(), "Mesh");
        g.linkByName(upd.getId(), "Mesh",  ren.getId(), "Mesh");
        g.linkByName(pmx.getId(), "Model", ren.getId(), "Model");

        // Trajectory path
        g.linkByName(trajSim.getId(), "SimPos", trajRen.getId(), "SimPos");
        g.linkByName(trajSim.getId(), "SimRot", trajRen.getId(), "SimRot");
        g.linkByName(trajSim.getId(), "SimVel", trajRen.getId(), "SimVel");
        g.linkByName(trajSim.getId(), "DesVel", trajRen.getId(), "DesVel");
        g.linkByName(trajSim.getId(), "TrajPos", trajRen.getId(), "TrajPos");
        g.linkByName(trajSim.getId(), "TrajDir", trajRen.getId(), "TrajDir");

        return g;
    }

    /**
     * Every node in this file passes through here. The editor position is set on the node, the
     * node is added to the graph, and the same node is returned so the builder can call getId on
     * it for linking.
     */
    private static Node addNode(Graph g, Node node, float x, float y) {
        node.setEditorPosition(x, y);
        g.addNode(node);
        return node;
    }
}
