# Plots the read-depth genotyping of sites from the run files of SVGenotyper (used by GenotypingResultsPlotter):
# per site, each sample's coverage (read count / expected count per copy), coloured by its most likely
# cluster of the site's depth model, with the cluster means marked.
# Usage: Rscript plot_cnps.R --site ID[,ID...] --outputFile F [--outputFileFormat PDF|PNG]
#        (--auxFilePrefix PREFIX | --runDirectory DIR [--partitionMapFile MAP])
#        [--sampleFile F] [--sampleGroupFile F] [--excludedSiteSampleFile F] [--genderMapFile F] [--verbose true]
# The run files are PREFIX.genotypes.counts.dat, .expected.dat and .gmm.dat; PREFIX is --auxFilePrefix, else
# DIR/PARTITION for the site's partition in MAP (columns ID PARTITION), else DIR/partition.
# Samples of the sample group file (first column) are circled; the excluded file lists SITE SAMPLE pairs;
# the gender map (SAMPLE GENDER) sets the point shape (triangle for male). --truthDataFile is not drawn.

args <- commandArgs(trailingOnly = TRUE)
opts <- list()
for (i in seq(1, length(args) - 1, by = 2)) opts[[sub("^--", "", args[i])]] <- args[i + 1]
given <- function(name) !is.null(opts[[name]]) && opts[[name]] != "NA"
readTable <- function(file) read.delim(file, colClasses = "character", check.names = FALSE)
readColumn <- function(file) read.table(file, colClasses = "character", comment.char = "")[[1]]

sites <- strsplit(opts$site, ",")[[1]]
partitionMap <- if (given("partitionMapFile")) readTable(opts$partitionMapFile) else NULL
sitePrefix <- function(site) {
    if (given("auxFilePrefix")) return(opts$auxFilePrefix)
    if (!is.null(partitionMap) && site %in% partitionMap$ID) {
        return(file.path(opts$runDirectory, partitionMap$PARTITION[partitionMap$ID == site][1]))
    }
    file.path(opts$runDirectory, "partition")
}
siteRow <- function(prefix, suffix, site) {
    table <- readTable(paste0(prefix, suffix))
    if (!(site %in% table[[1]])) stop(paste("Site", site, "not found in", paste0(prefix, suffix)))
    table[table[[1]] == site, , drop = FALSE]
}
selected <- if (given("sampleFile")) readColumn(opts$sampleFile) else NULL
highlighted <- if (given("sampleGroupFile")) readColumn(opts$sampleGroupFile) else character(0)
excluded <- if (given("excludedSiteSampleFile")) read.table(opts$excludedSiteSampleFile, colClasses = "character") else NULL
genders <- if (given("genderMapFile")) read.table(opts$genderMapFile, colClasses = "character") else NULL

format <- if (given("outputFileFormat")) toupper(opts$outputFileFormat) else "PDF"
if (format == "PNG") png(opts$outputFile, width = 800, height = 600) else pdf(opts$outputFile)
for (site in sites) {
    prefix <- sitePrefix(site)
    if (!is.null(opts$verbose)) cat("Plotting", site, "from", prefix, "\n")
    counts <- siteRow(prefix, ".genotypes.counts.dat", site)
    expected <- siteRow(prefix, ".genotypes.expected.dat", site)
    model <- siteRow(prefix, ".genotypes.gmm.dat", site)
    samples <- names(counts)[-1]
    if (!is.null(selected)) samples <- intersect(samples, selected)
    if (!is.null(excluded)) samples <- setdiff(samples, excluded[[2]][excluded[[1]] == site])
    count <- as.numeric(unlist(counts[1, samples]))
    exp <- as.numeric(unlist(expected[1, samples]))
    coverage <- count / exp
    main <- paste0(site, " (effective length ", model$ELENGTH, ")")
    if (is.na(model$NCLUSTERS)) {
        cluster <- rep(NA, length(samples))
        means <- numeric(0)
    } else {
        weights <- as.numeric(strsplit(model$WEIGHTS, ",")[[1]])
        means <- as.numeric(strsplit(model$MEANS, ",")[[1]])
        variances <- as.numeric(strsplit(model$VARIANCES, ",")[[1]])
        density <- sapply(seq_along(means), function(j) weights[j] * dnorm(count, exp * means[j], sqrt(exp * variances[j])))
        cluster <- apply(matrix(density, nrow = length(samples)), 1, function(d) if (all(is.na(d))) NA else which.max(d) - 1)
    }
    shape <- rep(19, length(samples))
    if (!is.null(genders)) shape[samples %in% genders[[1]][toupper(substr(genders[[2]], 1, 1)) == "M"]] <- 17
    set.seed(1)
    y <- runif(length(samples))
    plot(coverage, y, col = ifelse(is.na(cluster), "grey", cluster + 1), pch = shape, yaxt = "n", ylab = "", ylim = c(0, 1.3),
         xlim = range(0, coverage, means, na.rm = TRUE), xlab = "Read count / expected count per copy", main = main)
    points(coverage[samples %in% highlighted], y[samples %in% highlighted], cex = 2)
    abline(v = means, lty = 2, col = seq_along(means))
    if (length(means) > 0) legend("topright", legend = paste0("CN", seq_along(means) - 1), col = seq_along(means), pch = 19, bg = "white")
}
invisible(dev.off())
