    // JaltaLix: csmMode 1 shades the model, 3 draws its edge shell in csmDiffColor; 0 runs the pack's own code.
    if (csmMode != 0) {
        vec4 csmColor = csmDiffColor;
        if (csmMode == 1) {
            if (csmPbrMode != 0) {
{{CSM_PBR_BLOCK}}
            } else {
{{CSM_PMXSTYLE_BLOCK}}
            }
{{#HAS_WEATHER_DUST}}
            csmColor.rgb = mix(csmColor.rgb, vec3(0.62, 0.55, 0.44), clamp(csmDustLevel, 0.0, 1.0) * 0.5);
{{/HAS_WEATHER_DUST}}
{{#HAS_WEATHER_RAIN}}
            csmColor.rgb *= 1.0 - 0.35 * clamp(csmWetLevel, 0.0, 1.0);
{{/HAS_WEATHER_RAIN}}
            if (csmDebugNormal != 0) csmColor = vec4(normalize(normal) * 0.5 + 0.5, 1.0);
        }
        if (csmColor.a < 0.01) discard;
        {{OUT0}} = csmColor;
{{#HAS_OUT1}}
        {{OUT1}} = vec4(0.0, 0.0, lmCoord.y * lmCoord.y, 1.0);
{{/HAS_OUT1}}
{{#HAS_OUT2}}
        {{OUT2}} = vec4(0.0, 0.0, 0.0, 1.0);
{{/HAS_OUT2}}
{{#HAS_OUT3}}
        {{OUT3}} = vec4(mat3(gbufferModelViewInverse) * normalize(normal) * 0.5 + 0.5, 1.0);
{{/HAS_OUT3}}
        return;
    }
