    // JaltaLix edge shell (csmMode 3): the vertex pushed out along its normal by csmEdgeSize.
{{#HAS_PROJ_MAT}}
    if (csmMode == 3) {
        gl_Position = iris_ProjMat * (iris_ModelViewMat * vec4(csmModelPos + csmModelNormal * csmEdgeSize, 1.0));
    }
{{/HAS_PROJ_MAT}}
