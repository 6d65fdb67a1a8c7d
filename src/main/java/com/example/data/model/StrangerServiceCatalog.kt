/*
 * Holds the agency's fixed display content: contact constants, four service offerings with priced
 * package tiers and deliverable bullets, and four trust points. The object is a singleton, so its
 * lists are built once on first access and do not change afterwards. Every screen reading them
 * therefore sees the same data. Prices exist only as display strings such as "15,000 PKR", so
 * nothing here can be totalled or compared numerically. Tiers and pillars are built with
 * positional arguments, so each argument's place decides which field it fills.
 */
package com.example.data.model

object StrangerServiceCatalog {
    /**
     * Each of these is a compile-time constant that is copied into its callers at build time, so a
     * changed value takes effect only in code compiled afterwards.
     */
    const val COMPANY_NAME: String = "Northwind Creative"
    const val TAGLINE: String = "Smart Solutions. Stronger Brands. Better Results."
    const val SUB_TAGLINE: String = "Creative Designs. Powerful Ads. Stronger Brands."
    const val WEBSITE_URL: String = "https://northwind.example"
    /**
     * This is the readable form for display. The chat link below repeats the same digits without
     * the plus sign and spaces. Nothing ties the two together, so edit both at once.
     */
    const val WHATSAPP_NUMBER: String = "+92 300 1234567"
    const val WHATSAPP_URI: String = "https://wa.me/923001234567"
    const val SOCIAL_HANDLE: String = "@northwindofficial"
    /**
     * Two separate addresses are kept, and nothing here decides which one a screen uses.
     */
    const val PRIMARY_EMAIL: String = "info@northwind.example"
    const val SECONDARY_EMAIL: String = "northwindofficial@mail.example"

    /**
     * The order of this list is the order of the four offerings. Each number string from "01" to
     * "04" is written by hand rather than taken from the list position, so reordering or inserting
     * an entry needs renumbering. Colours are ARGB Longs with full alpha in the top byte:
     * 0xFF2563EB equals 4,280,640,491, which is past Int's maximum of 2,147,483,647, hence the L
     * suffix on each literal. Tier ids carry a per-service prefix and are all distinct as written.
     */
    val services: List<AgencyService> = listOf(
        AgencyService(
            id = "website_development",
            number = "01",
            title = "Website Development",
            subtitle = "Responsive, Modern & SEO-Friendly",
            description = "Professional, responsive, modern and SEO-friendly websites tailored to your business needs that grow your brand.",
            priceBadge = "15,000 – 30,000 PKR",
            accentColorArgb = 0xFF2563EBL,
            tiers = listOf(
                ServicePackageTier("web_starter", "Starter Business Website", "15,000 PKR", "Clean responsive landing site & contact forms"),
                ServicePackageTier("web_standard", "Growth Multi-Page Website", "22,500 PKR", "Multi-page architecture + on-page SEO setup"),
                ServicePackageTier("web_custom", "Full Custom Brand Website", "30,000 PKR", "Custom UI/UX, speed tuning & analytics integration")
            ),
            deliverables = listOf(
                "Mobile-first responsive design",
                "SEO-friendly structure & metadata",
                "WhatsApp & email lead capture",
                "Fast deployment & handover support"
            )
        ),
        AgencyService(
            id = "graphic_designing",
            number = "02",
            title = "Graphic Designing",
            subtitle = "Social Media Posts & Videos",
            description = "Creative and engaging visual content, posts, and promotional videos designed to represent your brand consistently.",
            priceBadge = "From 500 PKR / Post",
            accentColorArgb = 0xFF7C3AEDL,
            tiers = listOf(
                ServicePackageTier("gfx_single", "Per Post", "500 PKR", "Single custom branded post or reel graphic"),
                ServicePackageTier("gfx_10_pack", "10 Posts Package", "4,000 PKR", "Save 1,000 PKR on a cohesive 10-post campaign"),
                ServicePackageTier("gfx_monthly", "Monthly (30 Posts)", "10,000 PKR", "Full monthly content calendar visuals & reels")
            ),
            deliverables = listOf(
                "Brand-aligned typography & palette",
                "High-resolution social post formats",
                "Short-form promotional video creatives",
                "Quick revision cycles"
            )
        ),
        AgencyService(
            id = "meta_ads",
            number = "03",
            title = "Meta Ads",
            subtitle = "Facebook, Instagram, TikTok",
            description = "Targeted paid ad campaigns across Facebook, Instagram, and TikTok to reach the right audience and grow your business.",
            priceBadge = "1,000 PKR / Ad",
            accentColorArgb = 0xFF06B6D4L,
            tiers = listOf(
                ServicePackageTier("meta_one_ad", "One Ad Setup & Targeting", "1,000 PKR", "Ad budget is separate starting from 2,500 PKR"),
                ServicePackageTier("meta_growth_pack", "Multi-Platform Ad Launch", "1,000 PKR + Ad Spend", "Facebook, Instagram & TikTok audience setup (min. 2,500 PKR ad budget)")
            ),
            deliverables = listOf(
                "Audience research & geo-targeting",
                "Facebook, Instagram & TikTok placements",
                "Conversion & lead objective setup",
                "Ad budget separate starting from 2,500 PKR"
            )
        ),
        AgencyService(
            id = "social_media_management",
            number = "04",
            title = "Social Media Management",
            subtitle = "Monthly Basis – All Pages",
            description = "Complete management of your social media pages, content scheduling, community engagement, and follower growth across all platforms.",
            priceBadge = "1,000 PKR / 1K Followers",
            accentColorArgb = 0xFF8B5CF6L,
            tiers = listOf(
                ServicePackageTier("smm_followers", "1K Followers Growth (All Platforms)", "1,000 PKR", "Boost reach for 1K followers across all platforms"),
                ServicePackageTier("smm_monthly", "Monthly All-Pages Management", "Custom Monthly Scope", "Full page management, posting, engagement & growth")
            ),
            deliverables = listOf(
                "All-platform page optimization",
                "Consistent publishing & engagement",
                "Facebook, Instagram & LinkedIn growth",
                "Monthly growth progress check-ins"
            )
        )
    )

    /**
     * There are four fixed pillars, each built positionally as id, title, then subtitle. The ids
     * are short distinct keys, and the entries keep the order in which they are written.
     */
    val whyChooseUs: List<TrustPillar> = listOf(
        TrustPillar("quality", "Quality Work", "Crafted digital deliverables built to agency standards."),
        TrustPillar("delivery", "On-Time Delivery", "Clear milestones and dependable target timelines."),
        TrustPillar("pricing", "Affordable Prices", "Transparent PKR packages tailored for growing brands."),
        TrustPillar("support", "Dedicated Support", "Direct access via WhatsApp, email, and live portal.")
    )
}
