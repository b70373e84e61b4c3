# Plots the genotypes of sites of a genotyped VCF (used by GenotypingResultsPlotter): per site, each sample's
# fractional copy number (CNF), coloured by its called copy number.
# Usage: Rscript plot_cnps_from_vcf.R --site ID[,ID...] --dataFile F --outputFile F [--outputFileFormat PDF|PNG]
#        [--sampleFile F] [--sampleGroupFile F] [--excludedSiteSampleFile F] [--verbose true]
# F (from the plotter): tab-delimited ID CHROM START END LEFTSTART LEFTEND RIGHTSTART RIGHTEND ELENGTH M1 M2
# MWEIGHTS EXPMEAN CNQUAL, then one column per sample holding CNF:CN:CNQ:PAIRCOUNT (NA when missing).
# Samples of the sample group file (first column) are circled; the excluded file lists SITE SAMPLE pairs.

args <- commandArgs(trailingOnly = TRUE)
opts <- list()
for (i in seq(1, length(args) - 1, by = 2)) opts[[sub("^--", "", args[i])]] <- args[i + 1]
given <- function(name) !is.null(opts[[name]]) && opts[[name]] != "NA"
readColumn <- function(file) read.table(file, colClasses = "character", comment.char = "")[[1]]

sites <- strsplit(opts$site, ",")[[1]]
data <- read.delim(opts$dataFile, colClasses = "character", check.names = FALSE)
selected <- if (given("sampleFile")) readColumn(opts$sampleFile) else NULL
highlighted <- if (given("sampleGroupFile")) readColumn(opts$sampleGroupFile) else character(0)
excluded <- if (given("excludedSiteSampleFile")) read.table(opts$excludedSiteSampleFile, colClasses = "character") else NULL

format <- if (given("outputFileFormat")) toupper(opts$outputFileFormat) else "PDF"
if (format == "PNG") png(opts$outputFile, width = 800, height = 600) else pdf(opts$outputFile)
for (site in sites) {
    if (!(site %in% data$ID)) stop(paste("Site", site, "not found in the VCF"))
    row <- data[data$ID == site, , drop = FALSE][1, ]
    if (!is.null(opts$verbose)) cat("Plotting", site, "\n")
    samples <- names(data)[-(1:14)]
    if (!is.null(selected)) samples <- intersect(samples, selected)
    if (!is.null(excluded)) samples <- setdiff(samples, excluded[[2]][excluded[[1]] == site])
    fields <- do.call(rbind, strsplit(unlist(row[samples]), ":"))
    cnf <- suppressWarnings(as.numeric(fields[, 1]))
    cn <- suppressWarnings(as.integer(fields[, 2]))
    set.seed(1)
    y <- runif(length(samples))
    main <- paste0(site, " ", row$CHROM, ":", row$START, "-", row$END, " (M1 ", row$M1, ")")
    plot(cnf, y, col = ifelse(is.na(cn), "grey", cn + 1), pch = 19, yaxt = "n", ylab = "", ylim = c(0, 1.3),
         xlim = range(0, 2, cnf, na.rm = TRUE), xlab = "Fractional copy number (CNF)", main = main)
    points(cnf[samples %in% highlighted], y[samples %in% highlighted], cex = 2)
    called <- sort(unique(cn[!is.na(cn)]))
    abline(v = called, lty = 2, col = called + 1)
    if (length(called) > 0) legend("topright", legend = paste0("CN", called), col = called + 1, pch = 19, bg = "white")
}
invisible(dev.off())
