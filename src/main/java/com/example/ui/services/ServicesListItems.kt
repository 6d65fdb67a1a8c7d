/*
 * Top-level composable lambdas for the services screen, passed by reference into lazy list items
 * and content slots. The three LazyItemScope lambdas match the content type that lazy list items
 * expect and each shows one section: the hero banner, the why-choose-us block or a spacer.
 * servicesHeaderContent draws a gradient header and puts servicesBadge inside a Surface as its
 * content slot.
 */
package com.example.ui.services

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.data.model.StrangerServiceCatalog
import com.example.ui.theme.cyberViolet
import com.example.ui.theme.electricBlue
import com.example.ui.theme.neonCyan

/**
 * Composable lambdas of the services screen, created once at file level and
 * reused on every composition.
 */

internal val heroBannerItem: @Composable LazyItemScope.() -> Unit = {
    ServicesHeroBanner()
}

/**
 * Reads StrangerServiceCatalog.whyChooseUs each time this lambda composes and hands it straight to
 * the section.
 */
internal val whyChooseUsItem: @Composable LazyItemScope.() -> Unit = {
    WhyChooseUsSection(StrangerServiceCatalog.whyChooseUs)
}

/**
 * Puts a fixed 16 dp vertical gap between lazy list sections.
 */
internal val sectionSpacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(16.dp))
}

/**
 * Typed as a plain no-receiver lambda so it fits the content parameter of Surface; the padding
 * sets the space between the text and the pill border.
 */
internal val servicesBadge: @Composable () -> Unit = {
    Text(
        "OUR SERVICES",
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
        color = neonCyan,
        style = MaterialTheme.typography.labelSmall,
    )
}

/**
 * The padding comes after background in the chain, so the gradient also fills the 20 dp padded
 * area. The gradient fades from violet at 22% alpha through blue at 14% to transparent.
 */
internal val servicesHeaderContent: @Composable () -> Unit = {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                Brush.linearGradient(
                    listOf(cyberViolet.copy(alpha = 0.22f), electricBlue.copy(alpha = 0.14f), Color.Transparent)
                )
            )
            .padding(20.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            // CircleShape on content wider than it is tall gives the badge rounded pill ends
            // rather than a circle.
            Surface(
                shape = CircleShape,
                color = neonCyan.copy(alpha = 0.16f),
                border = BorderStroke(1.dp, neonCyan.copy(alpha = 0.4f)),
                content = servicesBadge
            )
            Text(
                "Smart Solutions for Your Digital Growth",
                style = MaterialTheme.typography.headlineSmall,
                color = MaterialTheme.colorScheme.onSurface
            )
            // These theme colors follow the active color scheme, unlike the fixed neonCyan badge.
            Text(
                "Creative Designs. Powerful Ads. Stronger Brands.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
